package dev.mc3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.mc3.worldgen.DecorationStrategy;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Tunables persisted at {@code config/mc3.json}. A missing file is written out with the
 * defaults; an unreadable one leaves the defaults in place.
 */
public final class Mc3Config {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static Mc3Config instance = new Mc3Config();

	private static Path configPath() {
		return FabricLoader.getInstance().getConfigDir().resolve("mc3.json");
	}

	/** Vertical view distance in sections; {@code -1} leaves it to the derived default. */
	public int verticalViewDistance = -1;
	/** View distance used for the Voxy integration. */
	public int voxyViewDistance = 64;
	/** Diagnostics for cube traffic; off by default. */
	public boolean debugCubeTraffic = false;
	/** Global quota for cube updates delivered per tick. */
	public int maxCubeUpdatesPerTick = 4096;
	/** Ceiling on cubes waiting to start layer generation. */
	public int maxQueuedLayerGenerations = 32768;
	/** Ceiling on layer generations running at once. */
	public int maxActiveLayerGenerations = 48;
	/** Maximum layer generation starts per server tick. */
	public int maxLayerGenerationStartsPerTick = 48;
	public boolean suppressHaloColumnGeneration = true;
	public boolean windowedColumnSections = true;
	public boolean haloColumnsPrimaryBandOnly = true;
	public boolean elideCanonicalAirSections = true;
	public boolean stubCoveredColumnSaves = true;
	/**
	 * Backward-compatibility flag for configs that predate {@link #generationMode}: when the
	 * document has no {@code generationMode}, {@code true} maps to {@link #MODE_PER_CUBE} and
	 * {@code false} to {@link #MODE_DEFERRED_BAND}. An explicit {@link #generationMode} always
	 * wins at load.
	 */
	@Deprecated
	public boolean unifiedGeneration = true;
	/**
	 * Cube-column production mode: {@value #MODE_PER_CUBE}, {@value #MODE_UNIFIED} or
	 * {@value #MODE_DEFERRED_BAND}; any other value is treated as {@value #MODE_PER_CUBE}.
	 */
	public static final String MODE_PER_CUBE = "per_cube";
	public static final String MODE_UNIFIED = "unified";
	public static final String MODE_DEFERRED_BAND = "deferred_band";
	public String generationMode = MODE_PER_CUBE;

	/** Requested mode, falling back to per-cube on any unrecognized value (including nulls). */
	public String generationMode() {
		return MODE_UNIFIED.equals(this.generationMode) || MODE_DEFERRED_BAND.equals(this.generationMode)
			? this.generationMode
			: MODE_PER_CUBE;
	}

	/** True only when the deferred-band mode is selected. */
	public boolean usesDeferredBands() {
		return MODE_DEFERRED_BAND.equals(this.generationMode());
	}

	/** Which columns run biome decoration; unrecognized values are resolved by {@link DecorationStrategy#parse}. */
	public String decorationStrategy = "halo";

	public DecorationStrategy decorationStrategy() {
		return DecorationStrategy.parse(this.decorationStrategy);
	}

	public static Mc3Config get() {
		return instance;
	}

	public static synchronized void load() {
		Path path = configPath();
		if (Files.isRegularFile(path)) {
			try (Reader reader = Files.newBufferedReader(path)) {
				// Decode the raw JSON so a config that predates generationMode can derive it
				// from the legacy flag.
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				Mc3Config loaded = decode(json);
				if (loaded != null) {
					if (!json.has("generationMode")) {
						Mc3.LOGGER.info(
							"Config {} predates generationMode: derived {} from the legacy unifiedGeneration flag (select the mode explicitly to override)",
							path,
							loaded.generationMode
						);
					}
					instance = loaded;
				}
			} catch (IOException | RuntimeException e) {
				Mc3.LOGGER.warn("Failed to read {}, using defaults", path, e);
			}
		} else {
			save();
		}
	}

	/**
	 * Parses a config document, synthesizing a legacy-compatible {@code generationMode} when the
	 * document predates that field.
	 */
	static Mc3Config decode(JsonObject json) {
		Mc3Config loaded = GSON.fromJson(json, Mc3Config.class);
		if (loaded != null && !json.has("generationMode")) {
			loaded.generationMode = loaded.unifiedGeneration ? MODE_PER_CUBE : MODE_DEFERRED_BAND;
		}
		return loaded;
	}

	public static synchronized void save() {
		Path path = configPath();
		try {
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path)) {
				GSON.toJson(instance, writer);
			}
		} catch (IOException e) {
			Mc3.LOGGER.warn("Failed to write {}", path, e);
		}
	}
}
