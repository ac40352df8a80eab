/** Stand-in for Sodium's RenderSectionManager: records the section calls it gets, in order, instead of meshing. */
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RenderSectionManager {
    private final List<String> calls = new CopyOnWriteArrayList<>();

    public void onSectionAdded(int x, int y, int z) {
        calls.add("added " + x + "/" + y + "/" + z);
    }

    public void onSectionRemoved(int x, int y, int z) {
        calls.add("removed " + x + "/" + y + "/" + z);
    }

    public void scheduleRebuild(int x, int y, int z, boolean important) {
        calls.add("rebuild " + x + "/" + y + "/" + z + (important ? " important" : ""));
    }

    /** Host side: the calls so far, as "added|removed|rebuild x/y/z". */
    public List<String> calls() {
        return calls;
    }
}
