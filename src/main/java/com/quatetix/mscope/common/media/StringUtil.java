/*
 * True when the string is null or has no characters.
 */
package com.quatetix.mscope.common.media;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
