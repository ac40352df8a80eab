package dev.mc3.client;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.compat.CompatHooks;
import dev.mc3.net.payload.CubeBlockEntityData;
import dev.mc3.net.payload.CubeBlockEntityUpdatePayload;
import dev.mc3.net.payload.CubeBlockUpdatesPayload;
import dev.mc3.net.payload.CubeLightPayload;
import dev.mc3.net.payload.CubeLightV2Payload;
import dev.mc3.net.payload.CubeWithLightPayload;
import dev.mc3.net.payload.CubeWithLightV2Payload;
import dev.mc3.net.payload.ForgetCubePayload;
import dev.mc3.profile.PipelineTrace;

import io.netty.buffer.Unpooled;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/**
 * The client's cube store for its current level: each cube's decoded section, sky and block light and block
 * entities. A stored section is also mirrored into its slot of the level's chunk column; a cube whose column is
 * not loaded yet waits as a pending mirror, retried each tick.
 */
public final class ClientCubeCache {
	/** A stored cube; its section is the one mirrored into the column. */
	private static final class ClientCube {
		final LevelChunkSection section;
		@Nullable DataLayer skyLight;
		@Nullable DataLayer blockLight;
		final Map<Short, BlockEntity> blockEntities = new ConcurrentHashMap<>();
		boolean mirrored;

		ClientCube(LevelChunkSection section) {
			this.section = section;
		}
	}

	private static final Map<CubePos, ClientCube> CUBES = new ConcurrentHashMap<>();
	private static final Set<CubePos> PENDING_MIRRORS = ConcurrentHashMap.newKeySet();
	private static final Set<CubePos> RENDERED = ConcurrentHashMap.newKeySet();
	private static volatile @Nullable ClientLevel storeLevel;

	private ClientCubeCache() {
	}

	public static void applyCube(Minecraft client, CubeWithLightPayload payload) {
		applyCube(client, payload.position(), payload.section(), payload.blockEntities(),
			dataLayer(payload.skyLight()), dataLayer(payload.blockLight()));
	}

	public static void applyCube(Minecraft client, CubeWithLightV2Payload payload) {
		applyCube(client, payload.position(), payload.section(), payload.blockEntities(),
			dataLayer(payload.skyLight().toLegacyBytes()), dataLayer(payload.blockLight().toLegacyBytes()));
	}

	/** Decodes and stores the cube, mirrors it into its column (or leaves it pending), and queues its light. */
	private static void applyCube(Minecraft client, CubePos position, byte[] sectionBytes,
		List<CubeBlockEntityData> blockEntities, @Nullable DataLayer sky, @Nullable DataLayer block) {
		ClientLevel level = client.level;
		if (level == null) return;
		onClientLevel(level);
		ClientCube cube = new ClientCube(decodeSection(level, sectionBytes));
		CUBES.put(position, cube);
		RENDERED.remove(position);
		for (CubeBlockEntityData data : blockEntities) putBlockEntity(level, position, cube, data);
		setLight(level, position, cube, sky, block);
		PipelineTrace.onApplied(position);
		mirror(level, position, cube);
	}

	public static void applyCubeLight(Minecraft client, CubeLightPayload payload) {
		applyCubeLight(client, payload.position(), dataLayer(payload.skyLight()), dataLayer(payload.blockLight()));
	}

	public static void applyCubeLight(Minecraft client, CubeLightV2Payload payload) {
		applyCubeLight(client, payload.position(),
			dataLayer(payload.skyLight().toLegacyBytes()), dataLayer(payload.blockLight().toLegacyBytes()));
	}

	/** Replaces a stored cube's light; light for a cube not held is dropped. */
	private static void applyCubeLight(Minecraft client, CubePos position, @Nullable DataLayer sky,
		@Nullable DataLayer block) {
		ClientCube cube = stored(client, position);
		if (cube == null) return;
		setLight(client.level, position, cube, sky, block);
		PipelineTrace.onLightArrived(position);
		CompatHooks.onCubeLight(client.level, position, cube.section, sky, block);
	}

	/** Sets the changed block states in the stored (and mirrored) section. */
	public static void applyBlockUpdates(Minecraft client, CubeBlockUpdatesPayload payload) {
		CubePos position = payload.position();
		ClientCube cube = stored(client, position);
		if (cube == null) return;
		boolean becameNonEmpty = setStates(cube.section, payload.positions(), payload.stateIds());
		CompatHooks.onSodiumCubeChanged(client.level, position, cube.section, cube.skyLight, cube.blockLight,
			becameNonEmpty);
		CompatHooks.onVoxyCubeChanged(client.level, position, cube.section, cube.skyLight, cube.blockLight,
			becameNonEmpty);
	}

	/** Sets each state at its local position ({@link CubePos#packLocal}); true when an all-air section gained a block. */
	static boolean setStates(LevelChunkSection section, short[] positions, int[] stateIds) {
		boolean wasEmpty = section.hasOnlyAir();
		for (int i = 0; i < positions.length; i++) {
			int local = positions[i];
			section.setBlockState(local & 15, local >> 8 & 15, local >> 4 & 15, Block.stateById(stateIds[i]));
		}
		return wasEmpty && !section.hasOnlyAir();
	}

	public static void applyBlockEntityUpdate(Minecraft client, CubeBlockEntityUpdatePayload payload) {
		ClientCube cube = stored(client, payload.position());
		if (cube != null) putBlockEntity(client.level, payload.position(), cube, payload.blockEntity());
	}

	public static void forgetCube(Minecraft client, ForgetCubePayload payload) {
		if (stored(client, payload.cubePos()) != null) forget(client.level, payload.cubePos());
	}

	/** Drops the cube, its mirror and its light. */
	static void forget(ClientLevel level, CubePos position) {
		ClientCube cube = CUBES.remove(position);
		PENDING_MIRRORS.remove(position);
		RENDERED.remove(position);
		if (cube == null) return;
		ChunkAccess column = cube.mirrored ? level.getChunk(position.x(), position.z(), ChunkStatus.FULL, false) : null;
		if (column != null) {
			int index = column.getSectionIndexFromSectionY(position.y());
			if (column.getSections()[index] == cube.section) {
				column.getSections()[index] = new LevelChunkSection(level.palettedContainerFactory());
			}
		}
		setLight(level, position, cube, null, null);
		CompatHooks.onCubeForgot(level, position);
	}

	/** Installs the pending mirrors whose column is now loaded. */
	public static void retryPendingMirrors(Minecraft client) {
		ClientLevel level = client.level;
		if (level == null || level != storeLevel) return;
		for (CubePos position : PENDING_MIRRORS) {
			ClientCube cube = CUBES.get(position);
			if (cube != null) mirror(level, position, cube);
		}
	}

	/** A different level than the store's clears the store. */
	public static void onClientLevel(@Nullable ClientLevel level) {
		if (level == storeLevel) return;
		clear();
		storeLevel = level;
	}

	/**
	 * Whether the cube and each of its neighbours in bounds and in the cube view are stored. Traces the cube as
	 * queued at the render gate while not, and as rendered once it is.
	 */
	public static boolean hasRenderNeighbourhood(ClientLevel level, CubePos cube) {
		boolean stored = level == storeLevel && CUBES.containsKey(cube);
		for (int dx = -1; stored && dx <= 1; dx++) {
			for (int dy = -1; stored && dy <= 1; dy++) {
				for (int dz = -1; stored && dz <= 1; dz++) {
					if (!CubePos.isOffsetInBounds(cube.x(), cube.y(), cube.z(), dx, dy, dz)) continue;
					CubePos neighbour = new CubePos(cube.x() + dx, cube.y() + dy, cube.z() + dz);
					stored = CUBES.containsKey(neighbour) || !CubicClientState.isWithinCubeView(level, neighbour);
				}
			}
		}
		if (!stored) {
			PipelineTrace.onRenderGateQueued(cube);
		} else if (PipelineTrace.enabled() && RENDERED.add(cube)) {
			PipelineTrace.onRendered(cube);
		}
		return stored;
	}

	public static void forEachMirroredSection(ClientLevel level, Consumer<CubePos> action) {
		if (level != storeLevel) return;
		CUBES.forEach((position, cube) -> {
			if (cube.mirrored) action.accept(position);
		});
	}

	/** Hands a stored cube to Sodium; false when it is not stored or Sodium did not take it. */
	public static boolean notifySodiumCubeApplied(ClientLevel level, CubePos position) {
		ClientCube cube = level == storeLevel ? CUBES.get(position) : null;
		return cube != null
			&& CompatHooks.onSodiumCubeApplied(level, position, cube.section, cube.skyLight, cube.blockLight);
	}

	/** The cubes held for the current level. */
	public static Set<CubePos> storedCubes() {
		return Collections.unmodifiableSet(CUBES.keySet());
	}

	/** The block entity a stored cube holds at a local position ({@link CubePos#packLocal}), or null. */
	public static @Nullable BlockEntity blockEntity(CubePos position, short packedLocal) {
		ClientCube cube = CUBES.get(position);
		return cube == null ? null : cube.blockEntities.get(packedLocal);
	}

	public static void clear() {
		CUBES.clear();
		PENDING_MIRRORS.clear();
		RENDERED.clear();
		storeLevel = null;
	}

	private static @Nullable ClientCube stored(Minecraft client, CubePos position) {
		ClientLevel level = client.level;
		return level == null || level != storeLevel ? null : CUBES.get(position);
	}

	/** Puts the section into its column's slot and tells Sodium, or keeps it pending while the column is not loaded. */
	private static void mirror(ClientLevel level, CubePos position, ClientCube cube) {
		ChunkAccess column = level.getChunk(position.x(), position.z(), ChunkStatus.FULL, false);
		if (column == null) {
			PENDING_MIRRORS.add(position);
			return;
		}
		PENDING_MIRRORS.remove(position);
		int index = column.getSectionIndexFromSectionY(position.y());
		// A cube outside the column's height is stored but has no slot to mirror into.
		if (index < 0 || index >= column.getSectionsCount()) return;
		column.getSections()[index] = cube.section;
		cube.mirrored = true;
		PipelineTrace.onMirrorInstalled(position);
		notifySodiumCubeApplied(level, position);
	}

	private static void setLight(ClientLevel level, CubePos position, ClientCube cube, @Nullable DataLayer sky,
		@Nullable DataLayer block) {
		cube.skyLight = sky;
		cube.blockLight = block;
		SectionPos section = SectionPos.of(position.x(), position.y(), position.z());
		level.getLightEngine().queueSectionData(LightLayer.SKY, section, sky);
		level.getLightEngine().queueSectionData(LightLayer.BLOCK, section, block);
	}

	/** Creates or replaces the block entity at that position, or loads the data into the one there. */
	private static void putBlockEntity(ClientLevel level, CubePos position, ClientCube cube, CubeBlockEntityData data) {
		BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(data.type());
		if (type == null) {
			Mc3.LOGGER.warn("Unknown block entity type {} in cube {}", data.type(), position);
			return;
		}
		int x = data.packedXZ() >> 4 & 15;
		int y = data.localY() & 15;
		int z = data.packedXZ() & 15;
		short local = CubePos.packLocal(x, y, z);
		BlockEntity entity = cube.blockEntities.get(local);
		if (entity == null || entity.getType() != type) {
			BlockPos pos = new BlockPos(SectionPos.sectionToBlockCoord(position.x()) + x,
				SectionPos.sectionToBlockCoord(position.y()) + y, SectionPos.sectionToBlockCoord(position.z()) + z);
			entity = type.create(pos, cube.section.getBlockState(x, y, z));
			entity.setLevel(level);
			cube.blockEntities.put(local, entity);
		}
		entity.loadWithComponents(data.data(), level.registryAccess());
	}

	private static LevelChunkSection decodeSection(ClientLevel level, byte[] bytes) {
		LevelChunkSection section = new LevelChunkSection(level.palettedContainerFactory());
		FriendlyByteBuf input = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
		try {
			section.read(input);
			if (input.isReadable()) {
				throw new IllegalArgumentException("Cube section has " + input.readableBytes() + " trailing bytes");
			}
		} finally {
			input.release();
		}
		return section;
	}

	private static @Nullable DataLayer dataLayer(byte @Nullable [] bytes) {
		return bytes == null ? null : new DataLayer(bytes);
	}
}
