package dev.mc3.mixin.client;

import dev.mc3.client.CubicClientState;
import dev.mc3.profile.PipelineTrace;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Client side of the empty chunk shell: in a cubic level, a chunk packet whose data is an empty buffer with
 * no heightmaps is not decoded into the column. Any other payload, and every non-cubic level, decodes as
 * vanilla does.
 */
@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheMixin {

    @Shadow @Final private ClientLevel level;

    /**
     * Skips the {@code replaceWithPacketData} decode only for the cubic empty shell; every other reload
     * decodes exactly as vanilla.
     */
    @Redirect(
            method = "replaceWithPacketData",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/chunk/LevelChunk;replaceWithPacketData("
                            + "Lnet/minecraft/network/FriendlyByteBuf;"
                            + "Ljava/util/Map;"
                            + "Ljava/util/function/Consumer;)V"))
    private void mc3$skipEmptyShellDecode(LevelChunk chunk, FriendlyByteBuf buffer,
            Map<Heightmap.Types, long[]> heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntityOutputConsumer) {
        // A cubic empty shell carries no block data and no heightmaps, so there is nothing to decode.
        if (CubicClientState.isCubic(this.level) && buffer.readableBytes() == 0 && heightmaps.isEmpty()) {
            return;
        }
        if (!CubicClientState.isCubic(this.level)) {
            PipelineTrace.onVanillaColumn(chunk.getPos().x(), chunk.getPos().z());
        }
        chunk.replaceWithPacketData(buffer, heightmaps, blockEntityOutputConsumer);
    }
}
