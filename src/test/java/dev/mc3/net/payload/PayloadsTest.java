/*
 * Checks every network payload's codec. Each sample is encoded and decoded, the buffer must be
 * left empty, and each record component of the copy must deep-equal the original. plain turns a
 * CompactLightLayer into its kind and legacy bytes, so layers compare by content rather than by
 * identity. The second test pins how CompactLightLayer is classified. A null layer gives null
 * legacy bytes, and a layer whose cells all share one value is UNIFORM and expands back to the
 * same bytes. A layer with varying cells is FULL.
 */
package dev.mc3.net.payload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mc3.api.cube.CubePos;

import io.netty.buffer.Unpooled;

import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.chunk.DataLayer;

import org.junit.jupiter.api.Test;

class PayloadsTest {
    private static Object plain(Object value) {
        // Layers are turned into an array of kind and bytes, so deepEquals compares their
        // contents. Any other value passes through unchanged.
        return value instanceof CompactLightLayer layer ? new Object[] {layer.kind(), layer.toLegacyBytes()} : value;
    }

    private static <T extends Record> void assertRoundTrips(StreamCodec<FriendlyByteBuf, T> codec, T payload)
            throws ReflectiveOperationException {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        T copy = codec.decode(buffer);
        // No bytes may remain, so each codec must read exactly what it wrote.
        assertFalse(buffer.isReadable());
        for (RecordComponent component : payload.getClass().getRecordComponents()) {
            Object expected = plain(component.getAccessor().invoke(payload));
            // The component name becomes the failure message, which points at the field that
            // differed.
            assertTrue(Objects.deepEquals(expected, plain(component.getAccessor().invoke(copy))), component.getName());
        }
    }

    @Test
    void everyPayloadRoundTripsThroughItsCodec() throws ReflectiveOperationException {
        // Large coordinates of both signs exercise the range of the position encoding: -1,875,000
        // cubes of 16 blocks is -30,000,000 blocks.
        CubePos cube = CubePos.of(-1_875_000, 7, 1_874_999);
        DataLayer layer = new DataLayer();
        // Setting one cell to 11 makes this layer vary, so it is stored as FULL, while the empty
        // DataLayer below is uniform.
        layer.set(1, 2, 3, 11);
        CompactLightLayer full = CompactLightLayer.from(layer);
        CompactLightLayer uniform = CompactLightLayer.from(new DataLayer());
        CompoundTag data = new CompoundTag();
        data.putString("name", "chest");
        List<CubeBlockEntityData> entities =
                List.of(new CubeBlockEntityData((byte) 0x35, (byte) 9, Identifier.parse("minecraft:chest"), data));
        byte[] section = {1, 2, 3};
        assertRoundTrips(CubicLevelConfigPayload.CODEC, new CubicLevelConfigPayload(Identifier.parse("a:b"), -1));
        assertRoundTrips(CubeWithLightV2Payload.CODEC, new CubeWithLightV2Payload(cube, section, entities, full, uniform));
        // The legacy payloads carry raw arrays, with null allowed for a layer that is absent.
        assertRoundTrips(CubeWithLightPayload.CODEC, new CubeWithLightPayload(cube, section, entities, null, layer.getData()));
        assertRoundTrips(CubeLightV2Payload.CODEC, new CubeLightV2Payload(cube, CompactLightLayer.absent(), full));
        assertRoundTrips(CubeLightPayload.CODEC, new CubeLightPayload(cube, layer.getData(), null));
        assertRoundTrips(ForgetCubePayload.CODEC, new ForgetCubePayload(cube));
        // Index 0xFFF is 4095, the last of the 16 × 16 × 16 cells, and 300 is a block id too large
        // for one byte.
        assertRoundTrips(CubeBlockUpdatesPayload.CODEC, new CubeBlockUpdatesPayload(cube, new short[] {0, 0xFFF}, new int[] {5, 300}));
        assertRoundTrips(CubeBlockEntityUpdatePayload.CODEC, new CubeBlockEntityUpdatePayload(cube, entities.getFirst()));
        assertRoundTrips(VoxyIngestPayload.CODEC, new VoxyIngestPayload(cube, section, uniform, full));
    }

    @Test
    void compactLightLayerKinds() {
        assertNull(CompactLightLayer.from(null).toLegacyBytes());
        // Filling with 0x77 sets both nibbles to 7, so every cell reads 7 and the layer is
        // uniform.
        byte[] bytes = new byte[DataLayer.SIZE];
        Arrays.fill(bytes, (byte) 0x77);
        CompactLightLayer uniform = CompactLightLayer.from(new DataLayer(bytes.clone()));
        assertEquals(CompactLightLayer.Kind.UNIFORM, uniform.kind());
        assertArrayEquals(bytes, uniform.toLegacyBytes());
        // With 0x70 the cells alternate between 0 and 7, so the layer is FULL even though every
        // byte is the same.
        Arrays.fill(bytes, (byte) 0x70);
        CompactLightLayer full = CompactLightLayer.from(new DataLayer(bytes));
        // The source array is changed after from, and the assertion expects the layer to still
        // read 0x70.
        bytes[0] = 0;
        assertEquals(CompactLightLayer.Kind.FULL, full.kind());
        assertEquals(0x70, full.toLegacyBytes()[0]);
    }
}
