/*
 * Rewrites a surface rule tree so that no block rule in it places bedrock, using reflection to
 * read the private parts of three nested rule types: block rules, condition rules and sequences.
 * The recursive filter returns null for a subtree left with nothing to place. It rebuilds a node
 * only when a child changed, and otherwise returns the original object. The public entry point
 * turns a null result into an empty sequence.
 */
package dev.mc3.worldgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Small Vanilla rule-source rewriter that removes every rule placing bedrock while keeping all
 * other material rules of the tree.
 */
public final class SurfaceRuleMaterialFilter {
    /**
     * These are resolved once, when the class loads, so a missing nested class or field stops the
     * class from initialising instead of failing later during filtering.
     */
    private static final Class<?> BLOCK = ruleClass("BlockRuleSource");
    private static final Class<?> CONDITION = ruleClass("TestRuleSource");
    private static final Class<?> SEQUENCE = ruleClass("SequenceRuleSource");
    private static final Field STATE = field(BLOCK, "resultState");
    private static final Field PREDICATE = field(CONDITION, "ifTrue");
    private static final Field CHILD = field(CONDITION, "thenRun");
    private static final Field CHILDREN = field(SEQUENCE, "sequence");

    private SurfaceRuleMaterialFilter() {}

    private static Class<?> ruleClass(String name) {
        try {
            return Class.forName(SurfaceRules.class.getName() + "$" + name);
        } catch (ClassNotFoundException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    private static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            // Turns off access checks so that read can get these field values from rule instances.
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    private static Object read(Field field, Object source) {
        try {
            return field.get(source);
        } catch (IllegalAccessException failure) {
            throw new IllegalStateException("Cannot filter generated bedrock surface rules", failure);
        }
    }

    /** Returns a legal rule source that can never place Vanilla Bedrock. */
    public static SurfaceRules.RuleSource withoutGeneratedBedrock(SurfaceRules.RuleSource source) {
        SurfaceRules.RuleSource filtered = filter(source);
        if (filtered != null) return filtered;

        // Empty vanilla sequence, built through the codec.
        JsonObject empty = new JsonObject();
        empty.addProperty("type", "minecraft:sequence");
        empty.add("sequence", new JsonArray());
        return SurfaceRules.RuleSource.CODEC.parse(JsonOps.INSTANCE, empty)
                .getOrThrow(IllegalStateException::new);
    }

    private static SurfaceRules.RuleSource filter(SurfaceRules.RuleSource source) {
        if (BLOCK.isInstance(source)) {
            // A bedrock block rule is dropped by returning null, while any other block state keeps
            // the same object.
            return ((BlockState) read(STATE, source)).is(Blocks.BEDROCK) ? null : source;
        }
        if (CONDITION.isInstance(source)) {
            SurfaceRules.RuleSource original = (SurfaceRules.RuleSource) read(CHILD, source);
            SurfaceRules.RuleSource child = filter(original);
            // A condition whose only child was removed has nothing left to run, so the condition
            // itself is dropped.
            if (child == null) return null;
            return child == original ? source
                    : SurfaceRules.ifTrue((SurfaceRules.ConditionSource) read(PREDICATE, source), child);
        }
        if (SEQUENCE.isInstance(source)) {
            ArrayList<SurfaceRules.RuleSource> retained = new ArrayList<>();
            boolean changed = false;
            for (Object entry : (List<?>) read(CHILDREN, source)) {
                SurfaceRules.RuleSource child = (SurfaceRules.RuleSource) entry;
                SurfaceRules.RuleSource filtered = filter(child);
                // Compares by identity, so a child counts as changed when it was dropped or
                // rebuilt. For example, [bedrock, stone] sets changed and keeps [stone], so a new
                // one-entry sequence is built, while [stone] alone returns the original sequence.
                changed |= filtered != child;
                if (filtered != null) retained.add(filtered);
            }
            if (!changed) return source;
            return retained.isEmpty() ? null
                    : SurfaceRules.sequence(retained.toArray(SurfaceRules.RuleSource[]::new));
        }
        // Any other rule type is returned unchanged, without looking inside it.
        return source;
    }
}
