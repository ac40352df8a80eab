/** Stand-in for Minecraft's CycleButton: a button cycling through values; a press (while active) selects the next one. */
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

public class CycleButton<T> {
    public boolean active = true;
    private final Component name;
    private final Builder<T> builder;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(Component name, Builder<T> builder, OnValueChange<T> onValueChange) {
        this.name = name;
        this.builder = builder;
        this.onValueChange = onValueChange;
        this.value = builder.initialValue;
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
        return new Builder<>(valueStringifier, initialValue);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    /** The label it shows, "name: value". */
    public Component getMessage() {
        return Options.genericValueLabel(name, builder.valueStringifier.apply(value));
    }

    /** A click: an active button selects its next value and reports it. */
    public void onPress() {
        if (!active) return;
        // Always steps forward, wrapping from the last value to the first; Minecraft's CycleButton
        // steps backward on a shift-click, which this stub does not do.
        value = builder.values.get((builder.values.indexOf(value) + 1) % builder.values.size());
        onValueChange.onValueChange(this, value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final T initialValue;
        private List<T> values = List.of();

        private Builder(Function<T, Component> valueStringifier, T initialValue) {
            this.valueStringifier = valueStringifier;
            this.initialValue = initialValue;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        /** Tooltips are not shown by this host. */
        public Builder<T> withTooltip(OptionInstance.TooltipSupplier<T> tooltip) {
            return this;
        }

        public CycleButton<T> create(Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(name, this, onValueChange);
        }
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }
}
