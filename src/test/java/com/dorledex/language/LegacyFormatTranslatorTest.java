/*
 * Checks that legacy & and § codes become MiniMessage tags, including &#RRGGBB and the §x hex form
 * with the hex lowercased. An ampersand with no code after it stays, and so do existing
 * MiniMessage tags, even a URL holding &b inside a tag.
 */
package com.dorledex.language;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LegacyFormatTranslatorTest {

    @Test
    void legacyCodesBecomeMiniMessage() {
        assertEquals("<green>Go <bold>now<reset>!", LegacyFormatTranslator.toMiniMessage("&aGo &lnow&r!"));
        assertEquals("<dark_red>x<white>y", LegacyFormatTranslator.toMiniMessage("§4x§Fy"));
        assertEquals("<#ff8800>hex <#00aa11>also", LegacyFormatTranslator.toMiniMessage("&#FF8800hex §x§0§0§a§a§1§1also"));
    }

    @Test
    void plainAmpersandsAndTagsStay() {
        assertEquals("A & B &z", LegacyFormatTranslator.toMiniMessage("A & B &z"));
        assertEquals("<click:open_url:'https://x.y/?a=1&b=2'><gray>link</click>",
                LegacyFormatTranslator.toMiniMessage("<click:open_url:'https://x.y/?a=1&b=2'>&7link</click>"));
    }
}
