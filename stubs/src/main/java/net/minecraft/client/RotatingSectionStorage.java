/** Stand-in for Minecraft's RotatingSectionStorage: the render sections around the camera, iterated in order. */
package net.minecraft.client;

import java.util.Iterator;
import java.util.List;

public class RotatingSectionStorage<T extends RotatingSectionStorage.Value> implements Iterable<T> {
    private final List<T> values;

    public RotatingSectionStorage(List<T> values) {
        this.values = List.copyOf(values);
    }

    @Override
    public Iterator<T> iterator() {
        return values.iterator();
    }

    public interface Value {
        long getSectionNode();

        void setSectionNode(long sectionNode);
    }

    public interface ValueCreator<T> {
    }
}
