package com.dalteria.myreader.utils;

/**
 * commons-lang3's StringUtils plus a few text helpers of the app.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * value, or defaultValue when value is null or whitespace only.
     */
    public static String ifBlank(String value, String defaultValue) {
        return isBlank(value) ? defaultValue : value;
    }

    /**
     * Left-pads value with pad up to len characters, so padded numbers compare as text:
     * fixFill("50px", "0", 8) gives "000050px". Longer values come back unchanged.
     */
    public static String fixFill(String value, String pad, int len) {
        return leftPad(value == null ? "" : value, len, pad);
    }

    /**
     * Removes all whitespace, including no-break spaces (&amp;nbsp;), ideographic spaces and
     * zero-width characters.
     */
    public static String trimBlankSpaces(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&nbsp;", "")
                .replaceAll("[\\s\\u00a0\\u1680\\u2000-\\u200d\\u2028\\u2029\\u202f\\u205f\\u3000\\ufeff]+", "");
    }
}
