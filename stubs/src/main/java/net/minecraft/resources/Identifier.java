/** Stand-in for Minecraft's Identifier: {@code namespace:path}. */
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        if (id == null) throw new IllegalArgumentException("Not an identifier: " + text);
        return id;
    }

    /** {@code path} alone means {@code minecraft:path}; null for text that is no identifier. */
    public static Identifier tryParse(String text) {
        if (text == null || text.isEmpty()) return null;
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = text.substring(colon + 1);
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) return null;
        return new Identifier(namespace, path);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // No character check here; Minecraft throws on an invalid namespace or path.
        return new Identifier(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
