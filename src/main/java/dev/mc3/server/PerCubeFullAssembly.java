/*
 * Builds fully generated cubes, either one requested position or every member of a 3x3 column tile
 * over the strategy's vertical decoration range. For each cube it looks up terrain layers and
 * derives sky light from pristine carved terrain. It then runs or reuses one shared decoration
 * pass for the tile and slices out that cube's section, block entities, ticks and post-processing.
 * Pristine sections come through a per-request memo in front of the shared PristineTerrainCache,
 * and DecorationGroupStash shares decoration passes across requests by tile anchor and lowest cube
 * Y. Cubes without terrain layers skip decoration and become gap cubes at FULL status, while
 * layered cubes get block light solved against resident neighbours.
 */
package dev.mc3.server;

import dev.mc3.Mc3;
import dev.mc3.api.cube.CubePos;
import dev.mc3.lighting.cube.CubeGenerationLight;
import dev.mc3.server.storage.StoredBlockEntity;
import dev.mc3.server.storage.StoredTick;
import dev.mc3.worldgen.CubeDecorationKernel;
import dev.mc3.worldgen.CubeDecorationKernel.DecoratedCubeSpan;
import dev.mc3.worldgen.CubeWorldGenRegion;
import dev.mc3.worldgen.DecorationStrategy;
import dev.mc3.worldgen.LayeredChunkGenerator;

import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.ticks.ScheduledTick;

import org.jetbrains.annotations.Nullable;

/**
 * Generates full cubes by running a shared decoration pass over a 3x3 tile of columns and assembling each
 * member cube from its own slice of the harvested span.
 */
final class PerCubeFullAssembly {
	/**
	 * Static, so the dropped-entity warning in blockEntities is logged at most once per loaded
	 * class; compareAndSet lets only the first thread that sees entities log it.
	 */
	private static final AtomicBoolean WARNED_DROPPED_ENTITIES = new AtomicBoolean();

	private PerCubeFullAssembly() {}

	/** Lookup of resident cubes, used for neighbouring block light. */
	@FunctionalInterface
	interface ResidentSource {
		/**
		 * Empty when the cube is not resident, in which case neighbourLight passes null for that
		 * face.
		 */
		Optional<ResidentCube> resident(CubePos position);
	}

	/** Everything a full-cube generation needs besides the requested position. */
	record Inputs(
			@Nullable ServerLevel level,
			LayeredChunkGenerator generator,
			RandomState randomState,
			StructureManager carverStructures,
			long biomeZoomSeed,
			long worldSeed,
			PalettedContainerFactory containerFactory,
			RegistryAccess registries,
			CubeDecorationKernel.StructureManagerFactory structureManagers,
			ResidentSource residents,
			boolean skylit,
			LongSupplier gameTime,
			PristineTerrainCache terrainCache,
			DecorationGroupStash decorationGroups,
			DecorationStrategy decorationStrategy
	) {
		/**
		 * Each collaborator except level is checked here, so a missing one fails at construction
		 * rather than mid-generation; level may stay null and is handed as is to each kernel.
		 */
		Inputs {
			Objects.requireNonNull(generator, "generator");
			Objects.requireNonNull(randomState, "randomState");
			Objects.requireNonNull(carverStructures, "carverStructures");
			Objects.requireNonNull(containerFactory, "containerFactory");
			Objects.requireNonNull(registries, "registries");
			Objects.requireNonNull(structureManagers, "structureManagers");
			Objects.requireNonNull(residents, "residents");
			Objects.requireNonNull(gameTime, "gameTime");
			Objects.requireNonNull(terrainCache, "terrainCache");
			Objects.requireNonNull(decorationGroups, "decorationGroups");
			Objects.requireNonNull(decorationStrategy, "decorationStrategy");
		}
	}

	/**
	 * Decorates exactly {@code position} as a full cube. Cubes without terrain layers are returned as gap
	 * cubes with full status.
	 */
	static LayeredChunkGenerator.GeneratedFullCube generate(Inputs inputs, CubePos position) {
		// Sky light is derived before the gap check because gap cubes carry it too, and both paths
		// read the same memoised terrain, so sections fetched for sky light are reused by
		// decoration.
		Objects.requireNonNull(position, "position");
		CubeWorldGenRegion.TerrainSource terrain = memoisedTerrain(inputs);
		List<Integer> layerIndices = inputs.generator().layerIndicesForCube(position);
		byte[] sky = skyLight(inputs, terrain, position);
		if (layerIndices.isEmpty()) {
			return gapFullCube(inputs, position, terrain, sky);
		}
		// The pass covers the whole tile and the strategy's Y span, and the stash may return a
		// pass already run for another member; memberSpan then cuts the result down to this cube.
		CubeDecorationKernel kernel = kernel(inputs, terrain);
		ChunkPos column = new ChunkPos(position.x(), position.z());
		DecoratedCubeSpan span = decorateSpan(inputs, kernel, position, column);
		return assembleFullCube(inputs, position, memberSpan(span, position), sky, layerIndices);
	}

	/**
	 * Generates every in-bounds member of the 3x3 tile around {@code anyMember}'s anchor across the strategy's
	 * decoration span, sharing one decoration pass for all members. Requires
	 * {@link DecorationStrategy#BATCH_GROUP}.
	 */
	static Map<CubePos, LayeredChunkGenerator.GeneratedFullCube> generateGroup(Inputs inputs, CubePos anyMember) {
		Objects.requireNonNull(anyMember, "anyMember");
		DecorationStrategy strategy = inputs.decorationStrategy();
		if (strategy != DecorationStrategy.BATCH_GROUP) {
			throw new IllegalStateException(
					"generateGroup requires the BATCH_GROUP decoration strategy, not " + strategy);
		}
		// The Y range depends only on the member's Y, so any member of the same group gives the
		// same range and, with the same anchor, the same stash key.
		int minCubeY = strategy.decorationMinCubeY(anyMember.y());
		int maxCubeY = strategy.decorationMaxCubeY(anyMember.y());
		ChunkPos anchor = DecorationStrategy.tileAnchor(new ChunkPos(anyMember.x(), anyMember.z()));
		List<ChunkPos> groupColumns = tileColumns(anchor);
		CubeWorldGenRegion.TerrainSource terrain = memoisedTerrain(inputs);
		CubeDecorationKernel kernel = kernel(inputs, terrain);
		Map<ChunkPos, DecoratedCubeSpan> spans = decorationPass(inputs, kernel, anchor, groupColumns, minCubeY,
				maxCubeY);
		// LinkedHashMap keeps generation order: ascending cube Y, and within each Y the
		// tileColumns order.
		Map<CubePos, LayeredChunkGenerator.GeneratedFullCube> results = new LinkedHashMap<>();
		for (int cubeY = minCubeY; cubeY <= maxCubeY; cubeY++) {
			for (ChunkPos column : groupColumns) {
				// Columns or Y levels outside the supported cube range are skipped, so the map can
				// hold fewer than nine entries per Y.
				if (!CubePos.isInBounds(column.x(), cubeY, column.z())) {
					continue;
				}
				CubePos member = CubePos.of(column.x(), cubeY, column.z());
				List<Integer> layerIndices = inputs.generator().layerIndicesForCube(member);
				byte[] sky = skyLight(inputs, terrain, member);
				if (layerIndices.isEmpty()) {
					// Member without terrain layers becomes a gap cube.
					results.put(member, gapFullCube(inputs, member, terrain, sky));
					continue;
				}
				// Only layered members need a span; a missing one fails loudly instead of
				// producing an undecorated cube.
				DecoratedCubeSpan span = Objects.requireNonNull(spans.get(column),
						"Group decoration missed member column " + column);
				results.put(member, assembleFullCube(inputs, member, memberSpan(span, member), sky, layerIndices));
			}
		}
		return results;
	}

	/** Terrain source that memoises pristine sections for the duration of one request. */
	private static CubeWorldGenRegion.TerrainSource memoisedTerrain(Inputs inputs) {
		// A fresh map per call scopes reuse to one request; sharing across requests is left to the
		// terrain cache.
		Map<Long, LevelChunkSection> memo = new HashMap<>();
		// Keyed by the SectionPos long of (chunkX, sectionY, chunkZ), so each section is fetched
		// once per request however often sky light and decoration ask for it.
		return (chunkX, chunkZ, sectionY) -> memo.computeIfAbsent(pack(chunkX, sectionY, chunkZ),
				ignored -> pristineSection(inputs, chunkX, chunkZ, sectionY));
	}

	/**
	 * Derives sky light from the pristine terrain band around the cube; {@code null} when the level has no
	 * skylight.
	 */
	private static byte @Nullable [] skyLight(
			Inputs inputs,
			CubeWorldGenRegion.TerrainSource terrain,
			CubePos position
	) {
		if (!inputs.skylit()) {
			return null;
		}
		// The band index is an offset from the cube's own Y in its column; an empty result from
		// deriveSkyLight becomes an IllegalStateException rather than a guessed light array.
		return CubeGenerationLight.deriveSkyLight(position, bandIndex -> terrain.section(
				position.x(), position.z(), position.y() + bandIndex)).orElseThrow(() -> new IllegalStateException(
				"Sky exposure band is incomplete for " + position + "; retrying"));
	}

	private static LayeredChunkGenerator.GeneratedFullCube gapFullCube(
			Inputs inputs,
			CubePos position,
			CubeWorldGenRegion.TerrainSource terrain,
			byte @Nullable [] sky
	) {
		LevelChunkSection gap = inputs.generator().emptyFullGap(position, inputs.randomState()).section();
		// Layer index -1 marks a cube with no terrain layer; block light is empty and there are no
		// block entities, post-processing or ticks.
		return new LayeredChunkGenerator.GeneratedFullCube(position, -1, gap, ShortList.of(), sky,
				CubeGenerationLight.emptyBlockLight(), List.of(), List.of(), List.of(), ChunkStatus.FULL);
	}

	/**
	 * Narrows a harvested span to one member cube: block entities, ticks and entities outside the member's Y
	 * are filtered out.
	 */
	private static DecoratedCubeSpan memberSpan(DecoratedCubeSpan span, CubePos member) {
		// A span that already covers only this cube is returned untouched, avoiding copies when
		// decoration runs one cube at a time.
		if (span.minCubeY() == member.y() && span.maxCubeY() == member.y()) {
			return span;
		}
		int cubeY = member.y();
		// Only per-position data is filtered; sections, window sections and post-processing stay
		// span-wide because they are keyed by cube Y and read by the member's Y later. Y >> 4
		// floors, so block Y -1 maps to cube -1 and Y 37 to cube 2.
		return new DecoratedCubeSpan(span.column(), cubeY, cubeY,
				span.sections(), span.windowSections(),
				filterPerCube(span.blockEntities(), cubeY), filterPerCube(span.blockEntityNbts(), cubeY),
				span.blockTicks().stream().filter(tick -> tick.pos().getY() >> 4 == cubeY).toList(),
				span.fluidTicks().stream().filter(tick -> tick.pos().getY() >> 4 == cubeY).toList(),
				span.entities().stream().filter(entity -> entity.blockPosition().getY() >> 4 == cubeY).toList(),
				span.postProcessing(), span.swallowedWrites(), span.sectionCopies());
	}

	private static <T> Map<BlockPos, T> filterPerCube(Map<BlockPos, T> spanWide, int cubeY) {
		// An empty map is returned as the same instance rather than copied.
		if (spanWide.isEmpty()) {
			return spanWide;
		}
		// LinkedHashMap keeps the span's iteration order for the positions that pass.
		Map<BlockPos, T> filtered = new LinkedHashMap<>();
		spanWide.forEach((pos, value) -> {
			if (pos.getY() >> 4 == cubeY) {
				filtered.put(pos, value);
			}
		});
		return filtered;
	}

	private static LayeredChunkGenerator.GeneratedFullCube assembleFullCube(
			Inputs inputs,
			CubePos position,
			DecoratedCubeSpan span,
			byte @Nullable [] sky,
			List<Integer> layerIndices
	) {
		// Writes outside the decoration window are only reported, with their count and first
		// position; assembly still proceeds with what was harvested.
		if (!span.swallowedWrites().isEmpty()) {
			Mc3.LOGGER.warn(
					"Per-cube decoration of {} dropped {} out-of-window writes (first at {}): a feature outreached its vertical origin halo",
					position, span.swallowedWrites().size(), span.swallowedWrites().getFirst().pos());
		}
		// Harvested sections are keyed by cube Y, so the target cube must be among them.
		LevelChunkSection decorated = Objects.requireNonNull(span.sections().get(position.y()),
				"Decoration pass did not harvest its target cube " + position);
		// Block light comes from the decorated section plus what resident neighbours expose; faces
		// without a resident neighbour contribute null.
		byte[] block = CubeGenerationLight.solveBlockLight(
				position, decorated, neighbourLight(inputs, position));
		// Read once so every block and fluid tick of this cube shares the same base time.
		long gameTime = inputs.gameTime().getAsLong();
		// layerIndices is non-empty here because both callers send empty ones to gapFullCube, so
		// getFirst cannot throw.
		return new LayeredChunkGenerator.GeneratedFullCube(position, layerIndices.getFirst(),
				decorated, postProcessing(span.postProcessing().get(position.y())), sky, block,
				blockEntities(span, inputs.registries()),
				storedTicks(span.blockTicks(), gameTime, BuiltInRegistries.BLOCK::getKey),
				storedTicks(span.fluidTicks(), gameTime, BuiltInRegistries.FLUID::getKey),
				ChunkStatus.FULL);
	}

	private static CubeDecorationKernel kernel(Inputs inputs, CubeWorldGenRegion.TerrainSource terrain) {
		// A new kernel per request, bound to that request's memoised terrain.
		return new CubeDecorationKernel(inputs.generator(), inputs.registries(), terrain, inputs.structureManagers(),
				inputs.randomState(), inputs.worldSeed(), inputs.containerFactory(), inputs.level());
	}

	private static LevelChunkSection pristineSection(Inputs inputs, int chunkX, int chunkZ, int sectionY) {
		// On a cache miss the supplier carves a whole batch from this cube position and maps the
		// generated noise cubes to their sections in the generator's order, offered together with
		// the four keys from terrainBatchKeys.
		return inputs.terrainCache().sectionBatch(
				pack(chunkX, sectionY, chunkZ), terrainBatchKeys(chunkX, sectionY, chunkZ), () -> inputs
				.generator()
				.fillCubeBatchThroughCarvers(Blender.empty(), inputs.randomState(), inputs.carverStructures(),
						CubePos.of(chunkX, sectionY, chunkZ), inputs.biomeZoomSeed(), inputs.worldSeed())
				.thenApply(cubes -> {
					List<LevelChunkSection> sections = new ArrayList<>(cubes.size());
					for (LayeredChunkGenerator.GeneratedNoiseCube cube : cubes) {
						sections.add(cube.section());
					}
					return sections;
				}));
	}

	private static long[] terrainBatchKeys(int chunkX, int sectionY, int chunkZ) {
		// All four rows of the batch holding sectionY are keyed so one carving covers them; if
		// terrainBatchMinCubeY returned 8, the keys are cube Y 8, 9, 10 and 11 in this column.
		int batchMin = LayeredChunkGenerator.terrainBatchMinCubeY(sectionY);
		long[] keys = new long[4];
		for (int row = 0; row < keys.length; row++) {
			keys[row] = pack(chunkX, batchMin + row, chunkZ);
		}
		return keys;
	}

	private static CubeGenerationLight.NeighbourLight neighbourLight(Inputs inputs, CubePos position) {
		// Each face resolves to a neighbour position, then a resident cube, then its block-light
		// snapshot; an out-of-range position or a non-resident cube gives null.
		return face -> neighbourPosition(position, face)
				.flatMap(inputs.residents()::resident)
				.map(ResidentCube::blockLightSnapshot)
				.orElse(null);
	}

	/** The cube across {@code face}; empty when the offset leaves the supported range. */
	static Optional<CubePos> neighbourPosition(CubePos position, Direction face) {
		return position.tryOffset(face.getStepX(), face.getStepY(), face.getStepZ());
	}

	private static ShortList postProcessing(short @Nullable [] harvested) {
		// Null and empty arrays both map to the shared empty list.
		if (harvested == null || harvested.length == 0) {
			return ShortList.of();
		}
		ShortList result = new ShortArrayList(harvested.length);
		for (short packed : harvested) {
			// Each harvested packed position is rewritten to cube-local form by
			// DeferredLayerSlices.
			result.add(DeferredLayerSlices.cubeLocalPostProcessing(packed));
		}
		return result;
	}

	@Nullable
	private static BlockState blockStateAt(DecoratedCubeSpan span, BlockPos pos) {
		// Window sections are keyed by cube Y; null means the position lies outside the harvested
		// window.
		LevelChunkSection section = span.windowSections().get(pos.getY() >> 4);
		if (section == null) {
			return null;
		}
		// Masking with 0xF yields in-section coordinates for negatives too, e.g. x -1 becomes 15.
		return section.getBlockState(pos.getX() & 0xF, pos.getY() & 0xF, pos.getZ() & 0xF);
	}

	/**
	 * Converts the harvested block-entity NBT and live block entities into stored form at cube-local
	 * positions. NBT with an unknown type id is replaced by a fresh block entity of the block at that
	 * position when possible, otherwise dropped. The result is sorted by local position.
	 */
	static List<StoredBlockEntity> blockEntities(DecoratedCubeSpan span, HolderLookup.Provider registries) {
		List<StoredBlockEntity> result = new ArrayList<>();
		// First pass over NBT: a registered type id is kept as data; an unknown or unparsable one
		// defers to a live block entity at that position, then to a fresh entity of the block
		// there, and is dropped only when neither exists.
		span.blockEntityNbts().forEach((pos, tag) -> {
			String rawId = tag.getStringOr("id", "");
			Identifier type = Identifier.tryParse(rawId);
			if (type == null || !BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(type)) {
				// The live block entity here is saved by the second pass, so returning avoids a
				// duplicate entry.
				if (span.blockEntities().containsKey(pos)) {
					return;
				}
				BlockState state = blockStateAt(span, pos);
				if (state != null) {
					if (state.getBlock() instanceof EntityBlock entityBlock) {
						BlockEntity fresh = entityBlock.newBlockEntity(pos, state);
						if (fresh != null) {
							result.add(CubeBlockEntities.save(packLocal(pos), fresh, registries));
							return;
						}
					}
				}
				Mc3.LOGGER.warn("Per-cube decoration dropped block-entity NBT at {} with unknown type id \"{}\"",
						pos, rawId);
				return;
			}
			// Copied so the span's tag stays unchanged; id and coordinates are stripped because
			// the stored entry holds type and local position separately.
			CompoundTag data = tag.copy();
			data.remove("id");
			data.remove("x");
			data.remove("y");
			data.remove("z");
			data.remove("keepPacked");
			result.add(new StoredBlockEntity(packLocal(pos), type, data));
		});
		// Second pass over live block entities, skipped where valid NBT already produced an entry,
		// so each position yields at most one stored block entity.
		span.blockEntities().forEach((pos, blockEntity) -> {
			CompoundTag pending = span.blockEntityNbts().get(pos);
			if (pending != null) {
				Identifier pendingType = Identifier.tryParse(pending.getStringOr("id", ""));
				if (pendingType != null && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(pendingType)) {
					return;
				}
			}
			result.add(CubeBlockEntities.save(packLocal(pos), blockEntity, registries));
		});
		// Sorted by the packed local position read as unsigned, giving an order independent of map
		// iteration.
		result.sort(Comparator.comparingInt(blockEntity -> Short.toUnsignedInt(blockEntity.localPosition())));
		if (!span.entities().isEmpty() && WARNED_DROPPED_ENTITIES.compareAndSet(false, true)) {
			Mc3.LOGGER.warn(
					"Per-cube decoration harvested {} entities that cube storage cannot persist; they are dropped (further drops are suppressed)",
					span.entities().size());
		}
		return List.copyOf(result);
	}

	private static <T> List<StoredTick> storedTicks(
			List<ScheduledTick<T>> ticks,
			long gameTime,
			Function<T, Identifier> typeId
	) {
		// No ticks returns the shared empty list without allocating.
		if (ticks.isEmpty()) {
			return List.of();
		}
		List<StoredTick> result = new ArrayList<>(ticks.size());
		for (ScheduledTick<T> tick : ticks) {
			// A type without a registry id fails with a NullPointerException; the stored time is
			// gameTime plus triggerTick, e.g. 1000 + 5 = 1005, and coordinates are reduced to
			// cube-local 0..15.
			result.add(StoredTick.of(Objects.requireNonNull(typeId.apply(tick.type()),
					"Unregistered decoration tick type"),
					tick.pos().getX() & 0xF, tick.pos().getY() & 0xF, tick.pos().getZ() & 0xF,
					gameTime + tick.triggerTick(), tick.priority(), tick.subTickOrder()));
		}
		return List.copyOf(result);
	}

	private static short packLocal(BlockPos pos) {
		// Same 0xF masking as blockStateAt, so the packed value names the position within its own
		// cube.
		return CubePos.packLocal(pos.getX() & 0xF, pos.getY() & 0xF, pos.getZ() & 0xF);
	}

	/**
	 * Decorates the tile group containing {@code column} through the shared stash and returns that column's
	 * span.
	 */
	static DecoratedCubeSpan decorateSpan(Inputs inputs, CubeDecorationKernel kernel, CubePos position, ChunkPos column) {
		DecorationStrategy strategy = inputs.decorationStrategy();
		// Same Y range and anchor derivation as generateGroup, so a single-cube request hits the
		// same stash entry as a group request for that tile.
		int minCubeY = strategy.decorationMinCubeY(position.y());
		int maxCubeY = strategy.decorationMaxCubeY(position.y());
		ChunkPos anchor = DecorationStrategy.tileAnchor(column);
		Map<ChunkPos, DecoratedCubeSpan> spans = decorationPass(inputs, kernel, anchor, tileColumns(anchor),
				minCubeY, maxCubeY);
		// Only the requested column's span is returned, though the pass decorated all nine.
		return Objects.requireNonNull(spans.get(column), "Group decoration missed member column " + column);
	}

	private static List<ChunkPos> tileColumns(ChunkPos anchor) {
		// Nine columns, dx outer and dz inner; anchor (10, 4) gives (9, 3), (9, 4), (9, 5), (10,
		// 3) and so on to (11, 5).
		List<ChunkPos> groupColumns = new ArrayList<>(9);
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				groupColumns.add(new ChunkPos(anchor.x() + dx, anchor.z() + dz));
			}
		}
		return groupColumns;
	}

	private static Map<ChunkPos, DecoratedCubeSpan> decorationPass(
			Inputs inputs,
			CubeDecorationKernel kernel,
			ChunkPos anchor,
			List<ChunkPos> groupColumns,
			int minCubeY,
			int maxCubeY
	) {
		// The supplier runs only when the stash holds no pass for this anchor and lowest cube Y.
		return inputs.decorationGroups().passes(new DecorationGroupStash.GroupKey(anchor, minCubeY),
				() -> kernel.decorateGroup(anchor, groupColumns, minCubeY, maxCubeY));
	}

	/**
	 * Shares decoration passes per group key, so requests for the same group reuse one pass. The whole stash
	 * is cleared once enough lookups have accumulated, which at most costs a repeated pass.
	 */
	static final class DecorationGroupStash {
		/**
		 * The sweep threshold is twice this, 128 lookups.
		 */
		private static final int MAX_ENTRIES = 64;

		/** Tile anchor plus the group's lowest cube Y. */
		record GroupKey(ChunkPos anchor, int groupMinCubeY) {}

		/**
		 * computeIfAbsent runs a key's pass at most once while it is stored, and callers asking
		 * for that key meanwhile wait for the same result.
		 */
		private final ConcurrentHashMap<GroupKey, Map<ChunkPos, DecoratedCubeSpan>> passes =
				new ConcurrentHashMap<>();
		/**
		 * Counts lookups since the last sweep, not stored entries.
		 */
		private final AtomicInteger sweepSize = new AtomicInteger();

		Map<ChunkPos, DecoratedCubeSpan> passes(
				GroupKey key,
				Supplier<Map<ChunkPos, DecoratedCubeSpan>> pass
		) {
			Map<ChunkPos, DecoratedCubeSpan> result = passes.computeIfAbsent(key, ignored -> pass.get());
			// On the 129th lookup since the last sweep the counter resets and the map is cleared;
			// the current key is recomputed, running its supplier again, so the caller still gets
			// a pass.
			if (sweepSize.incrementAndGet() > MAX_ENTRIES * 2) {
				sweepSize.set(0);
				passes.clear();
				result = passes.computeIfAbsent(key, ignored -> pass.get());
			}
			return result;
		}

		/**
		 * Number of passes currently held.
		 */
		int size() {
			return passes.size();
		}
	}

	/**
	 * One packing for both the request memo and the terrain cache, so both agree on each section's
	 * key.
	 */
	static long pack(int chunkX, int sectionY, int chunkZ) {
		return SectionPos.asLong(chunkX, sectionY, chunkZ);
	}
}
