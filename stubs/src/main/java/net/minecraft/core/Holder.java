/** Stand-in for Minecraft's Holder: a reference to a value, registered under a name or direct. */
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    String getRegisteredName();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public String getRegisteredName() {
            return "[unregistered]";
        }
    }

    record Reference<T>(Identifier key, T value) implements Holder<T> {
        @Override
        public String getRegisteredName() {
            return key.toString();
        }
    }

    /** The registry key; a direct holder has none. */
    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }
}
