/*
 * Builds a client options page that edits the shared Mc3Config object in place. The
 * OptionsSubScreen base calls addOptions, which appends a header, a decoration-strategy cycle
 * button and four integer sliders to the inherited list. Each control's change callback writes one
 * field on the config and then calls Mc3Config.save, so the page keeps no separate copy of the
 * settings. The strategy button converts between the config's string key and the DecorationChoice
 * enum, and it is disabled while a level is loaded without an integrated server.
 */
package dev.mc3.client;

import dev.mc3.Mc3Config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * The MC³ options page: an {@link OptionsSubScreen} edited in place against the global
 * {@link Mc3Config} singleton. Every control saves the config as soon as its value changes. The
 * decoration strategy can only be changed when not connected to a remote server.
 */
public class Mc3SettingsScreen extends OptionsSubScreen {
    private static final Component HEADER = Component.literal("MC³");

    private static final Component DECORATION_STRATEGY = Component.literal("Decoration Strategy");

    /**
     * Appended to each decoration tooltip, so all three choices carry the same timing note.
     */
    private static final String APPLY_TIMING_TEXT = "Applies to newly generated terrain; full effect next world load";

    private static final Component SERVER_MANAGED_TOOLTIP = Component.literal("Managed by the server");

    private static final Component VERTICAL_VIEW_DISTANCE_TOOLTIP = Component.literal(
            "Vertical cube-streaming radius. -1 follows the horizontal render distance (recommended); "
                    + "higher streams more world above and below you at a heavier load.");

    private static final Component CUBE_UPDATES_PER_TICK_TOOLTIP = Component.literal(
            "Network budget of cube updates sent to each player per tick. Lower keeps server ticks "
                    + "smoother but delivers cubes more slowly.");

    private static final Component ACTIVE_GENERATION_JOBS_TOOLTIP = Component.literal(
            "How many layer generation jobs run at once per level. Higher generates the world faster "
                    + "but competes harder for CPU.");

    private static final Component GENERATION_STARTS_PER_TICK_TOOLTIP = Component.literal(
            "How many new generation jobs may start each tick. Lower spreads the work out for gentler spikes.");

    public Mc3SettingsScreen(Screen lastScreen) {
        // Passes the client's shared Options instance to the base screen, along with the title it
        // displays.
        super(lastScreen, Minecraft.getInstance().options, Component.literal("MC³ Settings"));
    }

    @Override
    protected void addOptions() {
        // Every change callback below captures this one config object, so every control writes to
        // the same instance that gets saved.
        var config = Mc3Config.get();
        list.addHeader(HEADER);

        list.addBig(decorationStrategyButton(config));

        // The IntRange is inclusive, so its lowest slot, -1, is the automatic setting. The label
        // shows "Auto (follows horizontal)" for -1, while 4 shows "4 cubes". The starting value is
        // read from the config when the page is built.
        OptionInstance<Integer> verticalView = new OptionInstance<>(
                "MC³ Vertical View Distance",
                OptionInstance.cachedConstantTooltip(VERTICAL_VIEW_DISTANCE_TOOLTIP),
                (caption, value) -> labeledValue(caption,
                        value == -1 ? "Auto (follows horizontal)" : value + " cubes"),
                new OptionInstance.IntRange(-1, 12),
                config.verticalViewDistance,
                value -> {
                    // The field is assigned before save so that the saved config already holds the
                    // new value.
                    config.verticalViewDistance = value;
                    Mc3Config.save();
                });
        // Slider limits run from 16 to 4096 inclusive, and a value of 256 is labelled "256 /
        // tick".
        OptionInstance<Integer> updatesPerTick = new OptionInstance<>(
                "MC³ Max Cube Updates / Tick",
                OptionInstance.cachedConstantTooltip(CUBE_UPDATES_PER_TICK_TOOLTIP),
                (caption, value) -> labeledValue(caption, value + " / tick"),
                new OptionInstance.IntRange(16, 4096),
                config.maxCubeUpdatesPerTick,
                value -> {
                    config.maxCubeUpdatesPerTick = value;
                    Mc3Config.save();
                });
        // Limited to 4 through 64 concurrent jobs.
        OptionInstance<Integer> activeGenerations = new OptionInstance<>(
                "MC³ Active Generation Jobs",
                OptionInstance.cachedConstantTooltip(ACTIVE_GENERATION_JOBS_TOOLTIP),
                (caption, value) -> labeledValue(caption, value + " jobs"),
                new OptionInstance.IntRange(4, 64),
                config.maxActiveLayerGenerations,
                value -> {
                    config.maxActiveLayerGenerations = value;
                    Mc3Config.save();
                });
        // Limited to 1 through 64 starts per tick, so generation can never be set to start zero
        // jobs.
        OptionInstance<Integer> generationStarts = new OptionInstance<>(
                "MC³ Generation Starts / Tick",
                OptionInstance.cachedConstantTooltip(GENERATION_STARTS_PER_TICK_TOOLTIP),
                (caption, value) -> labeledValue(caption, value + " / tick"),
                new OptionInstance.IntRange(1, 64),
                config.maxLayerGenerationStartsPerTick,
                value -> {
                    config.maxLayerGenerationStartsPerTick = value;
                    Mc3Config.save();
                });

        // The sliders appear in this order, below the full-width strategy button.
        list.addBig(verticalView);
        list.addBig(updatesPerTick);
        list.addBig(activeGenerations);
        list.addBig(generationStarts);
    }

    /**
     * Wraps the formatted text in the game's standard caption-and-value label so these rows match
     * the vanilla sliders.
     */
    private static Component labeledValue(Component caption, String value) {
        return Options.genericValueLabel(caption, Component.literal(value));
    }

    /**
     * Three-way chooser for {@link Mc3Config#decorationStrategy}, rendered as a {@link CycleButton} in
     * a full-width row. Each choice's tooltip states when the change takes effect.
     */
    private CycleButton<DecorationChoice> decorationStrategyButton(Mc3Config config) {
        var minecraft = Minecraft.getInstance();
        // A level with no integrated server means a multiplayer connection. On the title screen
        // the level is null, so the button stays editable, and singleplayer has a server, so it
        // stays editable there too.
        boolean remoteServer = minecraft.level != null && minecraft.getSingleplayerServer() == null;
        // An unrecognised stored key appears as Halo, but the config keeps its old string until
        // the user picks a choice.
        DecorationChoice applied = DecorationChoice.ofConfig(config.decorationStrategy);
        // The order given to withValues sets the cycle order: Halo, then Batch, then Spill, then
        // back to Halo.
        CycleButton<DecorationChoice> button = CycleButton.builder(
                        (DecorationChoice choice) -> choice.label(), applied)
                .withValues(DecorationChoice.values())
                .withTooltip(choice -> Tooltip.create(
                        remoteServer ? SERVER_MANAGED_TOOLTIP : choice.tooltip()))
                .create(DECORATION_STRATEGY, (ignored, choice) -> {
                    // Stores the lowercase key ("halo", "batch" or "spill") rather than the enum
                    // constant's name.
                    config.decorationStrategy = choice.key();
                    Mc3Config.save();
                });
        button.setValue(applied);
        // On a remote server the strategy is the server's: show the configured value but refuse changes.
        button.active = !remoteServer;
        return button;
    }

    /** The {@link Mc3Config#decorationStrategy} variants the settings page offers. */
    private enum DecorationChoice {
        /**
         * These keys must match the config's strings exactly, because ofConfig compares them with
         * case-sensitive equals.
         */
        HALO("halo", Component.literal("Halo"), Component.literal(
                "Decorates each cube from a shared 3x3 tile pass and releases it independently (default). "
                        + APPLY_TIMING_TEXT)),
        BATCH("batch", Component.literal("Batch"), Component.literal(
                "Decorates 3x3x3 cube groups as a unit and releases all 27 members together. "
                        + APPLY_TIMING_TEXT)),
        SPILL("spill", Component.literal("Spill"), Component.literal(
                "Shares band-aligned decoration passes but assembles and releases every cube independently. "
                        + APPLY_TIMING_TEXT));

        private final String key;
        private final Component label;
        private final Component tooltip;

        DecorationChoice(String key, Component label, Component tooltip) {
            this.key = key;
            this.label = label;
            this.tooltip = tooltip;
        }

        String key() {
            return key;
        }

        Component label() {
            return label;
        }

        Component tooltip() {
            return tooltip;
        }

        /**
         * Scans all three constants in declaration order. Because raw is the argument to equals, a
         * null raw simply matches nothing and falls through to HALO.
         */
        static DecorationChoice ofConfig(String raw) {
            for (DecorationChoice choice : values()) {
                if (choice.key.equals(raw)) {
                    return choice;
                }
            }
            // A missing or unknown key falls back to the default strategy.
            return HALO;
        }
    }
}
