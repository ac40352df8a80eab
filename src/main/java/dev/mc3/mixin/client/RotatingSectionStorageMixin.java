/*
 * On cubic levels, lets the client's section grid follow the camera vertically as well as
 * horizontally, where the window's Y bounds would otherwise stay fixed. The constructor hook
 * decides cubic mode once and snapshots the storage's values into an array. Lookups rotate the
 * requested Y through mc3$yOffset before delegating to the original getValue. Recentering replaces
 * the original method under the occlusion-epoch lock. It reassigns section nodes only to cells
 * that leave the old window, then updates minY, maxY, the offset and the center, and advances the
 * epoch.
 */
package dev.mc3.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.mc3.client.CubicClientState;
import dev.mc3.client.CubicOcclusionEpoch;
import dev.mc3.profile.Mc3Profiling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RotatingSectionStorage.class)
public abstract class RotatingSectionStorageMixin implements Iterable<RotatingSectionStorage.Value> {
    @Shadow @Final private int radius;
    /**
     * Made mutable because recentering rewrites the vertical bounds, which the original storage
     * fixes at construction.
     */
    @Mutable @Shadow @Final private int minY;
    @Mutable @Shadow @Final private int maxY;
    @Shadow @Final private int sectionGridSizeY;
    @Shadow @Final private int sectionGridSizeXZ;
    @Shadow private SectionPos centerSectionPos;

    /**
     * Decided once at construction; while false, every hook defers to the original behaviour.
     */
    @Unique private boolean mc3$cubicWindow;
    @Unique private int mc3$yRadius;
    /**
     * Physical row that currently holds minY, kept in the range [0, sectionGridSizeY).
     */
    @Unique private int mc3$yOffset;
    /**
     * Indexed by the formula in mc3$setNode, so it relies on forEach yielding values in that same
     * order.
     */
    @Unique private RotatingSectionStorage.Value[] mc3$values;

    /**
     * Records once, at construction, whether the current level is cubic, and snapshots the storage's
     * values in iteration order for direct indexed access.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void mc3$detectCubicWindow(int radius, int minY, int maxY,
                                       RotatingSectionStorage.ValueCreator<?> valueCreator, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // A missing client instance is treated as non-cubic.
        this.mc3$cubicWindow = minecraft != null && CubicClientState.isCubic(minecraft.level);
        // For example, a grid height of 5 gives a radius of 2, so a center at y=14 spans rows 12
        // to 16.
        this.mc3$yRadius = (this.sectionGridSizeY - 1) / 2;
        this.mc3$yOffset = 0;
        this.mc3$values = new RotatingSectionStorage.Value[this.sectionGridSizeXZ * this.sectionGridSizeXZ * this.sectionGridSizeY];

        // Uses a one-element array because the lambda can only capture effectively final locals.
        final int[] index = {0};
        forEach(value -> this.mc3$values[index[0]++] = value);
    }

    @WrapMethod(method = "getValue(III)Lnet/minecraft/client/RotatingSectionStorage$Value;")
    private RotatingSectionStorage.Value mc3$rotateYLookup(
            int sectionX,
            int sectionY,
            int sectionZ,
            Operation<RotatingSectionStorage.Value> original
    ) {
        if (!this.mc3$cubicWindow) {
            return original.call(sectionX, sectionY, sectionZ);
        }

        // In cubic mode, a Y outside the current window has no value.
        if (sectionY < this.minY || sectionY > this.maxY) {
            return null;
        }

        // Map the logical Y inside the window to its rotated physical row before the original lookup.
        int physicalRow = Math.floorMod(sectionY - this.minY + this.mc3$yOffset, this.sectionGridSizeY);
        return original.call(sectionX, this.minY + physicalRow, sectionZ);
    }

    @Inject(method = "repositionCenter", at = @At("HEAD"), cancellable = true)
    private void mc3$repositionCubicWindow(SectionPos newCenterSectionPos, CallbackInfoReturnable<Boolean> cir) {
        if (!this.mc3$cubicWindow) {
            return;
        }

        // Released in finally, so the early return for an unchanged center also unlocks.
        CubicOcclusionEpoch.lock();
        try {
            if (newCenterSectionPos.equals(this.centerSectionPos)) {
                // Setting a return value on this cancellable hook skips the original method and
                // reports that nothing moved.
                cir.setReturnValue(false);
                return;
            }

            long started = Mc3Profiling.begin();
            int newMinX = newCenterSectionPos.x() - this.radius;
            int newMaxX = newCenterSectionPos.x() + this.radius;
            int newMinZ = newCenterSectionPos.z() - this.radius;
            int newMaxZ = newCenterSectionPos.z() + this.radius;
            int newMinY = newCenterSectionPos.y() - this.mc3$yRadius;
            int newMaxY = newMinY + this.sectionGridSizeY - 1;

            int oldMinY = this.minY;
            int oldMaxY = this.maxY;
            int oldYOffset = this.mc3$yOffset;
            // Rotates the offset by how far minY moved. From minY 10 with offset 0 to minY 12 with
            // height 5, the offset becomes 2. Rows 0 and 1, which held y=10 and y=11, are then
            // reused for y=15 and y=16.
            int newYOffset = Math.floorMod(oldYOffset + (newMinY - oldMinY), this.sectionGridSizeY);
            int remapped = 0;
            // An x of Integer.MIN_VALUE marks a storage that has never been centered, so every
            // cell is filled.
            boolean initialized = this.centerSectionPos.x() != Integer.MIN_VALUE;
            if (!initialized) {
                for (int x = newMinX; x <= newMaxX; x++) {
                    for (int z = newMinZ; z <= newMaxZ; z++) {
                        for (int y = newMinY; y <= newMaxY; y++) {
                            remapped += this.mc3$setNode(x, y, z, newMinY, newYOffset);
                        }
                    }
                }
            } else {
                int oldMinX = this.centerSectionPos.x() - this.radius;
                int oldMaxX = this.centerSectionPos.x() + this.radius;
                int oldMinZ = this.centerSectionPos.z() - this.radius;
                int oldMaxZ = this.centerSectionPos.z() + this.radius;

                int overlapMinX = Math.max(newMinX, oldMinX);
                int overlapMaxX = Math.min(newMaxX, oldMaxX);
                int overlapMinZ = Math.max(newMinZ, oldMinZ);
                int overlapMaxZ = Math.min(newMaxZ, oldMaxZ);

                // First pass covers whole columns whose x lies outside the old X range.
                for (int x = newMinX; x <= newMaxX; x++) {
                    if (x < oldMinX || x > oldMaxX) {
                        for (int z = newMinZ; z <= newMaxZ; z++) {
                            for (int y = newMinY; y <= newMaxY; y++) {
                                remapped += this.mc3$setNode(x, y, z, newMinY, newYOffset);
                            }
                        }
                    }
                }

                // Second pass covers x inside the overlap with z outside the old Z range. When
                // there is no X overlap, this loop is empty and the first pass has covered
                // everything.
                for (int x = overlapMinX; x <= overlapMaxX; x++) {
                    for (int z = newMinZ; z <= newMaxZ; z++) {
                        if (z < oldMinZ || z > oldMaxZ) {
                            for (int y = newMinY; y <= newMaxY; y++) {
                                remapped += this.mc3$setNode(x, y, z, newMinY, newYOffset);
                            }
                        }
                    }
                }

                // Third pass covers cells within both overlaps whose y falls outside the old Y
                // range. Cells inside all three old ranges keep their node because the rotated
                // offset maps them to the same row.
                for (int x = overlapMinX; x <= overlapMaxX; x++) {
                    for (int z = overlapMinZ; z <= overlapMaxZ; z++) {
                        for (int y = newMinY; y <= newMaxY; y++) {
                            if (y < oldMinY || y > oldMaxY) {
                                remapped += this.mc3$setNode(x, y, z, newMinY, newYOffset);
                            }
                        }
                    }
                }
            }

            // Written only after the loops, which received the new bounds and offset as arguments
            // rather than reading these fields.
            this.minY = newMinY;
            this.maxY = newMaxY;
            this.mc3$yOffset = newYOffset;
            this.centerSectionPos = newCenterSectionPos;
            // Advanced only once the window state is fully updated, while the lock is still held.
            CubicOcclusionEpoch.advance();
            Mc3Profiling.record(Mc3Profiling.Metric.CLIENT_RENDER_RECENTER, started, remapped, newCenterSectionPos);
            cir.setReturnValue(true);
        } finally {
            CubicOcclusionEpoch.unlock();
        }
    }

    @Unique
    private int mc3$setNode(int x, int y, int z, int windowMinY, int yOffset) {
        int gridX = Math.floorMod(x, this.sectionGridSizeXZ);
        int gridY = Math.floorMod(y - windowMinY + yOffset, this.sectionGridSizeY);
        int gridZ = Math.floorMod(z, this.sectionGridSizeXZ);
        // Index order is Z, then Y, then X, with X varying fastest.
        int index = (gridZ * this.sectionGridSizeY + gridY) * this.sectionGridSizeXZ + gridX;
        RotatingSectionStorage.Value value = this.mc3$values[index];
        long newNode = SectionPos.asLong(x, y, z);
        // Leaves unchanged cells untouched, so the count only includes cells that were actually
        // remapped.
        if (value.getSectionNode() == newNode) {
            return 0;
        }
        value.setSectionNode(newNode);
        return 1;
    }
}
