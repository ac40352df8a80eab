/*
 * Converts a stored cube into the client payload and picks which sky light layer to send. build
 * packs each block entity's local X and Z into one byte, keeps Y as its own byte, and turns the
 * stored light arrays into compact layers, with a null array becoming an absent layer.
 * deliverySkyLight chooses among the stored, engine and derived sky layers and records one gauge
 * for the branch it takes.
 */
package dev.mc3.server;

import dev.mc3.net.payload.CompactLightLayer;
import dev.mc3.net.payload.CubeBlockEntityData;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredCube;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;

/** Build a client-facing payload from a cube's canonical storage view. */
public final class CubeData {
    private CubeData() {}

    public static CubeWithLightV2Payload build(final StoredCube cube) {
        final List<CubeBlockEntityData> entityList = new ArrayList<>(cube.blockEntities().size());
        for (final StoredBlockEntity entity : cube.blockEntities()) {
            // X goes in the high nibble and Z in the low one, so only 0..15 fit without
            // overlapping bits; x=3, z=10 gives 0x3A, and x=9, z=0 gives 0x90, which is -112 as a
            // signed byte.
            final byte packedXZ = (byte) ((entity.localX() << 4) | entity.localZ());
            entityList.add(
                    new CubeBlockEntityData(packedXZ, (byte) entity.localY(), entity.type(), entity.data()));
        }
        return new CubeWithLightV2Payload(
                cube.position(), cube.sectionPayload(), List.copyOf(entityList),
                storedLight(cube.skyLight()), storedLight(cube.blockLight()));
    }

    private static CompactLightLayer storedLight(final byte @Nullable [] data) {
        // A cube with no stored array for this layer sends an absent layer rather than an empty
        // one.
        if (data == null) return CompactLightLayer.absent();
        return CompactLightLayer.from(new DataLayer(data));
    }

    /** Copy the live engine state for delivery. */
    public static CompactLightLayer layerData(final LevelLightEngine lightEngine,
            final LightLayer layer, final SectionPos pos) {
        return CompactLightLayer.from(lightEngine.getLayerListener(layer).getDataLayerData(pos));
    }

    /**
     * Choose the delivered sky light: the stored layer when the halo column is not full,
     * otherwise the engine layer, falling back to the derived layer and then the stored one.
     */
    public static CompactLightLayer deliverySkyLight(final boolean haloColumnFull,
            final CompactLightLayer engineSky, final CompactLightLayer storedSky,
            final Supplier<CompactLightLayer> derivedSky) {
        // Each branch records exactly one gauge.
        if (!haloColumnFull) {
            DeliverySkyGauges.recordKeptStoredNoHalo();
            return storedSky;
        }
        if (engineSky.kind() != CompactLightLayer.Kind.ABSENT) {
            DeliverySkyGauges.recordEngine();
            return engineSky;
        }
        // The supplier runs only when the halo column is full and the engine has no layer, so the
        // derived layer is not computed otherwise.
        final CompactLightLayer derived = derivedSky.get();
        if (derived.kind() == CompactLightLayer.Kind.ABSENT) {
            DeliverySkyGauges.recordKeptStoredAbsent();
            return storedSky;
        }
        DeliverySkyGauges.recordDerived();
        return derived;
    }
}
