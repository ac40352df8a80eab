/** Stand-in for Minecraft's OptionsList: the rows of an options page in order (headers, options, buttons). */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

public class OptionsList {
    private final List<Object> rows = new ArrayList<>();

    public void addHeader(Component header) {
        rows.add(header);
    }

    public void addBig(OptionInstance<?> option) {
        rows.add(option);
    }

    public void addBig(CycleButton<?> button) {
        rows.add(button);
    }

    /** Host side: the rows, in order. */
    public List<Object> rows() {
        return rows;
    }
}
