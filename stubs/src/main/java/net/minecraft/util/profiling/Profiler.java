/** Stand-in for Minecraft's Profiler: the thread's profiler, here always the inactive one. */
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public final class Profiler {
    private static final ProfilerFiller INACTIVE = new ProfilerFiller() {
        @Override
        public void push(Supplier<String> name) {
        }

        @Override
        public void pop() {
        }
    };

    private Profiler() {
    }

    public static ProfilerFiller get() {
        return INACTIVE;
    }
}
