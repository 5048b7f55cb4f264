/*
 * Maps placeholder keys to resolver functions and rewrites text by replacing each <key> tag with
 * either a context value or a resolver's output.
 */
package com.dorledex.placeholder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class PlaceholderRegistry {
    private final Map<String, Function<PlaceholderContext, String>> placeholders = new ConcurrentHashMap<>();

    public void register(String key, Function<PlaceholderContext, String> resolver) {
        if (key != null && !key.isBlank() && resolver != null) {
            this.placeholders.put(this.normalize(key), resolver);
        } else {
            throw new IllegalArgumentException("Placeholder key and resolver are required.");
        }
    }

    /**
     * Context values are replaced first, so a value with the same name as a registered key wins.
     * Tags are built from lower-case keys and matched case-sensitively, so only lower-case tags in
     * the input are found.
     */
    public String resolve(String input, PlaceholderContext context) {
        String output = input == null ? "" : input;

        for (Map.Entry<String, String> entry : context.values().entrySet()) {
            output = output.replace(
                "<" + this.normalize(entry.getKey()) + ">",
                entry.getValue() == null ? "" : entry.getValue()
            );
        }

        // Every resolver runs on each call, even when its tag is absent, in the map's unspecified
        // order. A null result becomes empty text.
        for (Map.Entry<String, Function<PlaceholderContext, String>> entry : this.placeholders.entrySet()) {
            String value = entry.getValue().apply(context);
            output = output.replace("<" + entry.getKey() + ">", value == null ? "" : value);
        }

        return output;
    }

    // Lower-cases the key and strips surrounding angle brackets, if any.
    private String normalize(String key) {
        String normalized = key.trim().toLowerCase();
        if (normalized.startsWith("<") && normalized.endsWith(">")) {
            return normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }
}
