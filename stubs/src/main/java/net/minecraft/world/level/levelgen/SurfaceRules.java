/** Stand-in for Minecraft's SurfaceRules: rule sources picking the block at a depth below the surface (blocks,
 * conditions, sequences); its codec reads sequences.
 */
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.world.level.block.state.BlockState;

public final class SurfaceRules {
    /** Holds on the surface block itself. */
    public static final ConditionSource ON_FLOOR = depth -> depth == 0;

    private SurfaceRules() {
    }

    @FunctionalInterface
    public interface ConditionSource {
        boolean test(int depth);
    }

    public interface RuleSource {
        Codec<RuleSource> CODEC = SurfaceRules::parse;

        /** The block this rule places {@code depth} blocks below the surface, or null when it places none. */
        BlockState tryApply(int depth);
    }

    public static RuleSource state(BlockState state) {
        return new BlockRuleSource(state);
    }

    public static RuleSource ifTrue(ConditionSource condition, RuleSource rule) {
        return new TestRuleSource(condition, rule);
    }

    public static RuleSource sequence(RuleSource... rules) {
        // Accepts zero rules, which place nothing; Minecraft throws for an empty sequence.
        return new SequenceRuleSource(List.of(rules));
    }

    private static DataResult<RuleSource> parse(com.mojang.serialization.JsonOps ops, JsonElement input) {
        // Only sequence objects parse, so any block or condition entry is an error; an object
        // without a type throws instead of giving an error result, unlike Minecraft's codec.
        if (!input.isJsonObject() || !"minecraft:sequence".equals(input.getAsJsonObject().get("type").getAsString())) {
            return DataResult.error("Not a rule source: " + input);
        }
        List<RuleSource> rules = new ArrayList<>();
        for (JsonElement entry : input.getAsJsonObject().getAsJsonArray("sequence")) {
            DataResult<RuleSource> rule = parse(ops, entry);
            if (rule.error() != null) return rule;
            rules.add(rule.result());
        }
        return DataResult.success(new SequenceRuleSource(List.copyOf(rules)));
    }

    record BlockRuleSource(BlockState resultState) implements RuleSource {
        @Override
        public BlockState tryApply(int depth) {
            return resultState;
        }
    }

    record TestRuleSource(ConditionSource ifTrue, RuleSource thenRun) implements RuleSource {
        @Override
        public BlockState tryApply(int depth) {
            return ifTrue.test(depth) ? thenRun.tryApply(depth) : null;
        }
    }

    record SequenceRuleSource(List<RuleSource> sequence) implements RuleSource {
        @Override
        public BlockState tryApply(int depth) {
            for (RuleSource rule : sequence) {
                BlockState state = rule.tryApply(depth);
                if (state != null) return state;
            }
            return null;
        }
    }
}
