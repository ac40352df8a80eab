/** Stand-in for Minecraft's Level: a dimension of a given section range. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

public abstract class Level implements LevelHeightAccessor {
    private final ResourceKey<Level> dimension;
    private final int minSectionY;
    private final int sectionsCount;

    protected Level(ResourceKey<Level> dimension, int minSectionY, int sectionsCount) {
        this.dimension = dimension;
        this.minSectionY = minSectionY;
        this.sectionsCount = sectionsCount;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public int getMinSectionY() {
        return minSectionY;
    }

    @Override
    public int getSectionsCount() {
        return sectionsCount;
    }

    private final List<TickingBlockEntity> blockEntityTickers = new ArrayList<>();

    public void addBlockEntityTicker(TickingBlockEntity ticker) {
        blockEntityTickers.add(ticker);
    }

    /** Ticks the block-entity tickers, dropping those that report removed. */
    public void tickBlockEntities() {
        // Every unremoved ticker ticks, with no check that its position may tick; adding one
        // during the pass throws, where Minecraft queues it.
        for (Iterator<TickingBlockEntity> tickers = blockEntityTickers.iterator(); tickers.hasNext(); ) {
            TickingBlockEntity ticker = tickers.next();
            if (ticker.isRemoved()) tickers.remove();
            else ticker.tick();
        }
    }
}
