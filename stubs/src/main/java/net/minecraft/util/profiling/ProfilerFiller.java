/** Stand-in for Minecraft's ProfilerFiller: named, nested profiler sections. */
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public interface ProfilerFiller {
    void push(Supplier<String> name);

    void pop();
}
