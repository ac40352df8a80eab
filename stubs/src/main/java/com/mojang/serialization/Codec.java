/** Stand-in for DataFixerUpper's Codec: decodes a value from JSON. */
package com.mojang.serialization;

import com.google.gson.JsonElement;

@FunctionalInterface
public interface Codec<A> {
    DataResult<A> parse(JsonOps ops, JsonElement input);
}
