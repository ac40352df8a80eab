/** Stand-in for DataFixerUpper's JsonOps: the JSON format codecs read. */
package com.mojang.serialization;

public final class JsonOps {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
