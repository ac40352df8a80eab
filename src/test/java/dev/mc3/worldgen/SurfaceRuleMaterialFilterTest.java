/*
 * Checks that SurfaceRuleMaterialFilter.withoutGeneratedBedrock drops bedrock block rules from a
 * surface rule tree while keeping the conditions and sequences around the other rules, comparing
 * results by equals.
 */
package dev.mc3.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceRules.RuleSource;

import org.junit.jupiter.api.Test;

class SurfaceRuleMaterialFilterTest {
    @Test
    void bedrockRulesLeaveAndTheRestStays() {
        RuleSource dirt = SurfaceRules.ifTrue(SurfaceRules.ON_FLOOR, SurfaceRules.state(Blocks.DIRT.defaultBlockState()));
        RuleSource bedrock = SurfaceRules.state(Blocks.BEDROCK.defaultBlockState());
        RuleSource floor = SurfaceRules.ifTrue(SurfaceRules.ON_FLOOR, SurfaceRules.sequence(dirt, bedrock));
        RuleSource filtered = SurfaceRuleMaterialFilter.withoutGeneratedBedrock(SurfaceRules.sequence(floor, dirt));
        // The inner sequence keeps its wrapper with one entry left, and the outer dirt rule is
        // untouched.
        assertEquals(SurfaceRules.sequence(SurfaceRules.ifTrue(SurfaceRules.ON_FLOOR, SurfaceRules.sequence(dirt)), dirt),
                filtered);
        // A rule with no bedrock in it comes back as the same object, not a copy.
        assertSame(dirt, SurfaceRuleMaterialFilter.withoutGeneratedBedrock(dirt));
        // A condition whose only result was bedrock is dropped as well, leaving an empty sequence.
        assertEquals(SurfaceRules.sequence(), SurfaceRuleMaterialFilter.withoutGeneratedBedrock(
                SurfaceRules.sequence(bedrock, SurfaceRules.ifTrue(SurfaceRules.ON_FLOOR, bedrock))));
    }
}
