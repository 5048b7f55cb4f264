/*
 * Rewrites legacy ampersand and section-sign formatting codes as MiniMessage tags. toMiniMessage
 * splits the input around existing angle-bracket tags, copies those unchanged and hands only the
 * text between them to translate, which swaps each code for one tag.
 */
package com.dorledex.language;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LegacyFormatTranslator {

    private static final Pattern TAG = Pattern.compile("<[^<>]*>");
    /**
     * Three forms: group 1 is a marker, # and six hex digits; group 2 is x followed by six
     * marker-plus-hex pairs; group 3 is one colour or style character in either case.
     */
    private static final Pattern CODE = Pattern.compile("[&§](?:#([0-9a-fA-F]{6})|x((?:[&§][0-9a-fA-F]){6})|([0-9a-fk-orA-FK-OR]))");
    private static final String[] COLORS = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"};

    private LegacyFormatTranslator() {
    }

    static String toMiniMessage(String input) {
        // Text without either marker cannot hold a code, so it is returned as is.
        if (input.indexOf('&') < 0 && input.indexOf('§') < 0) {
            return input;
        }
        StringBuilder output = new StringBuilder();
        Matcher tags = TAG.matcher(input);
        int start = 0;
        while (tags.find()) {
            output.append(translate(input.substring(start, tags.start()))).append(tags.group());
            start = tags.end();
        }
        return output.append(translate(input.substring(start))).toString();
    }

    private static String translate(String text) {
        Matcher matcher = CODE.matcher(text);
        StringBuilder output = new StringBuilder();
        while (matcher.find()) {
            String tag;
            if (matcher.group(1) != null) {
                tag = "#" + matcher.group(1);
            } else if (matcher.group(2) != null) {
                // Markers are stripped from the pairs, so &x&f&f&0&0&0&0 becomes #ff0000.
                tag = "#" + matcher.group(2).replaceAll("[&§]", "");
            } else {
                char code = Character.toLowerCase(matcher.group(3).charAt(0));
                tag = switch (code) {
                    case 'k' -> "obfuscated";
                    case 'l' -> "bold";
                    case 'm' -> "strikethrough";
                    case 'n' -> "underlined";
                    case 'o' -> "italic";
                    case 'r' -> "reset";
                    // Only 0-9 and a-f reach here, and the hex digit is the index: 'c' gives 12,
                    // which is red.
                    default -> COLORS[Character.digit(code, 16)];
                };
            }
            // quoteReplacement keeps appendReplacement from reading $ or backslash as group
            // references.
            matcher.appendReplacement(output, Matcher.quoteReplacement("<" + tag.toLowerCase(Locale.ROOT) + ">"));
        }
        matcher.appendTail(output);
        return output.toString();
    }
}
