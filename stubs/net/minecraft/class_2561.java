// Stand-in for Minecraft's Text (intermediary class_2561): a lang file key with its arguments, or a literal.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2561 {
    // the loaded lang files' lines; the host fills it
    public static final Map<String, String> translations = new ConcurrentHashMap<>();

    private final String key;
    private final Object[] args;
    private final boolean literal;

    private class_2561(String key, Object[] args, boolean literal) {
        this.key = key;
        this.args = args;
        this.literal = literal;
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(key, new Object[0], false);
    }

    public static class_2561 method_43469(String key, Object... args) {
        return new class_2561(key, args, false);
    }

    public static class_2561 literal(String text) {
        return new class_2561(text, new Object[0], true);
    }

    // the text as a player reads it: an unknown key reads as itself
    public String getString() {
        String line = translations.get(key);
        // Text arguments format via Object.toString, not as their Minecraft text.
        return literal || line == null ? key : String.format(line, args);
    }
}
