/** Stand-in for Minecraft's Blocks: the blocks MC³'s code and the stand-ins use. */
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(0, false);
    public static final Block STONE = new Block(0, true);
    public static final Block BEDROCK = new Block(0, true);
    public static final Block DIRT = new Block(0, true);
    public static final Block GLASS = new Block(0, false);
    public static final Block TORCH = new Block(14, false);

    private Blocks() {
    }
}
