/*
 * Checks the rules the plugin's jobs rest on by calling the helpers directly, without a server. It
 * covers colour-code length and translation, cutting lines with a suffix, splitting lines into
 * team parts, parsing server versions, validating config, and reading JSON fields. The expected
 * strings use S, the section sign, for codes already translated and & for codes still in raw form.
 */
package com.zallara.miniboardx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallara.miniboardx.compat.ServerVersion;
import com.zallara.miniboardx.config.ConfigValidator;
import com.zallara.miniboardx.config.ValidationResult;
import com.zallara.miniboardx.util.ColorUtil;
import com.zallara.miniboardx.util.LineUtil;
import com.zallara.miniboardx.web.WebRequest;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: colour codes, line cutting, versions, validation and JSON fields. */
class RulesTest {
    private static final String S = "\u00a7";

    @Test
    void visibleLengthSkipsEveryKindOfColourCode() {
        // "&a", "&l" and "§c" are codes. Only "Hel" and "lo" count, giving 5.
        assertEquals(5, ColorUtil.visibleLength("&a&lHel" + S + "clo"));
        // The whole 8-character "&#FF00aa" is one code, leaving "Hi".
        assertEquals(2, ColorUtil.visibleLength("&#FF00aaHi"));
        // The §x form of a hex colour takes 14 characters (§x and six §-digit pairs), and none of
        // them is visible.
        assertEquals(3, ColorUtil.visibleLength(S + "x" + S + "f" + S + "f" + S + "0" + S + "0" + S + "a" + S + "aHey"));
        // An ampersand followed by a space is not a code, so all 7 characters count.
        assertEquals(7, ColorUtil.visibleLength("Tom & J"));
        assertEquals("Hello", ColorUtil.stripColorCodes("&a&lHel" + S + "clo"));
    }

    @Test
    void truncationKeepsCodesAndCountsTheSuffix() {
        // The suffix counts toward the limit of 10: "Hello " (6) + "W" (1) + "..." (3). Codes
        // inside the kept text are kept.
        assertEquals("&aHello &bW...", ColorUtil.truncateVisible("&aHello &bWorld again", 10, "..."));
        // When the limit of 2 is smaller than the 3-character suffix, the text is cut with no
        // suffix.
        assertEquals("&aAB", ColorUtil.truncateVisible("&aABCD", 2, "..."));
        assertEquals("short", ColorUtil.truncateVisible("short", 10, "..."));
    }

    @Test
    void hexColoursAreTranslatedOrDroppedWhenUnsupported() {
        // A hex code becomes §x plus one §-pair per digit, with the digits in lower case. The
        // following &c is translated too.
        assertEquals(S + "x" + S + "f" + S + "f" + S + "0" + S + "0" + S + "a" + S + "aHi" + S + "c!", ColorUtil.colorize("&#FF00AAHi&c!"));
        // When hex is not supported, the hex code is dropped but &c still becomes §c.
        assertEquals("Hi" + S + "c!", ColorUtil.translateHexColorsSafely("&#FF00AAHi&c!", false));
    }

    @Test
    void coloursCarryIntoTheSuffixButStrikethroughDoesNotWhenPrevented() {
        // A new colour (§c) ends earlier formats, so only §c§l carry on. With true, strikethrough
        // §m is left out, and §r clears everything.
        assertEquals(S + "c" + S + "l", ColorUtil.lastColors(S + "a" + S + "m" + S + "c" + S + "lText", false));
        assertEquals(S + "a", ColorUtil.lastColors(S + "a" + S + "mText", true));
        assertEquals(S + "a" + S + "m", ColorUtil.lastColors(S + "a" + S + "mText", false));
        assertEquals("", ColorUtil.lastColors(S + "a" + S + "rText", false));
        // A trailing &m gets a &r added. A later colour code already ends it, so the second line
        // is left as it is.
        assertEquals("&m---&r", ColorUtil.ensureSafeFormatting("&m---"));
        assertEquals("&m---&aok", ColorUtil.ensureSafeFormatting("&m---&aok"));
        // The prefix is capped at 6 characters, giving §a§mab. The suffix opens with the carried
        // §a but not §m, because strikethrough is prevented.
        LineUtil.TeamText parts = LineUtil.splitForTeam(S + "a" + S + "m" + "abcdef", true, 6, 10);
        assertEquals(S + "a" + S + "mab", parts.prefix());
        assertEquals(S + "acdef", parts.suffix());
    }

    @Test
    void overflowModesTruncateOrOnlyReport() {
        // Limit 5 with ".." keeps "abc" (3) plus ".." (2), and &a becomes §a.
        LineUtil.RenderedLine cut = LineUtil.prepare("&aabcdefghij", 5, "truncate", "..", true);
        assertEquals(S + "aabc..", cut.coloredText());
        assertTrue(cut.truncated() && cut.overLimit());
        // warn keeps the full text and only reports its 10 visible characters.
        LineUtil.RenderedLine warned = LineUtil.prepare("&aabcdefghij", 5, "warn", "..", true);
        assertFalse(warned.truncated());
        assertEquals(10, warned.visibleLength());
    }

    @Test
    void serverVersionsAreParsedFromTheServerString() {
        // The version is taken from the "(MC: ...)" part when the string has one.
        ServerVersion paper = ServerVersion.parse("git-Paper-496 (MC: 1.20.4)");
        assertEquals("1.20.4", paper.display());
        assertTrue(paper.known() && paper.atLeast(1, 16) && !paper.atLeast(1, 21));
        // Without that part, the leading version is used.
        ServerVersion old = ServerVersion.parse("1.8.8-R0.1-SNAPSHOT");
        assertEquals("1.8.8", old.display());
        assertFalse(old.atLeast(1, 13));
        // Major version 26 is above 1, so it counts as at least 1.16.
        assertTrue(ServerVersion.parse("26.1 (MC: 26.1)").atLeast(1, 16));
        ServerVersion unknown = ServerVersion.parse("unknown");
        assertFalse(unknown.known());
        assertEquals("unknown", unknown.display());
    }

    @Test
    void defaultConfigIsValidAndBrokenValuesAreReported() throws Exception {
        // Reads the bundled default from the build output folder.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("target/classes/config.yml"));
        ValidationResult result = new ConfigValidator().validate(config);
        assertTrue(result.valid(), result.errors().toString());
        // Each set breaks one rule, so each error below is checked on its own.
        config.set("config-version", 6);
        config.set("settings.overflow-mode", "sideways");
        config.set("web.port", 70000);
        config.set("presets.active", "missing");
        config.set("scoreboard", null);
        List<String> errors = new ConfigValidator().validate(config).errors();
        assertTrue(errors.contains("config-version: must be between 1 and 5"), errors.toString());
        assertTrue(errors.contains("settings.overflow-mode: must be truncate, warn, or none"), errors.toString());
        assertTrue(errors.contains("web.port: must be between 1 and 65535"), errors.toString());
        assertTrue(errors.contains("presets.active: active preset 'missing' does not exist"), errors.toString());
        assertTrue(errors.contains("scoreboard: section is missing"), errors.toString());
    }

    @Test
    void jsonFieldsAreDecoded() {
        String body = "{\"yaml\":\"a: \\\"b\\\"\\n  c: \\u25cf\\\\\",\"reload\":false,\"n\":1}";
        assertEquals("a: \"b\"\n  c: \u25cf\\", WebRequest.jsonString(body, "yaml"));
        assertNull(WebRequest.jsonString(body, "missing"));
        // n holds a number, not a string, so jsonString gives null.
        assertNull(WebRequest.jsonString(body, "n"));
        assertFalse(WebRequest.jsonBoolean(body, "reload", true));
        // A missing key gives the default passed in.
        assertTrue(WebRequest.jsonBoolean(body, "missing", true));
    }
}
