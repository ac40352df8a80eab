/** Stand-in for Minecraft's Registry: values by identifier, and identifiers by value. */
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> byKey = new ConcurrentHashMap<>();
    private final Map<T, Identifier> keys = new ConcurrentHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // A duplicate id or value overwrites the earlier entry, where Minecraft's registry throws.
        registry.byKey.put(id, value);
        registry.keys.put(value, id);
        return value;
    }

    public Identifier getKey(T value) {
        return keys.get(value);
    }

    public T getValue(Identifier id) {
        return id == null ? null : byKey.get(id);
    }

    public boolean containsKey(Identifier id) {
        return byKey.containsKey(id);
    }

    public Holder<T> wrapAsHolder(T value) {
        Identifier key = keys.get(value);
        return key == null ? Holder.direct(value) : new Holder.Reference<>(key, value);
    }
}
