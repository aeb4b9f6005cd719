package com.quatetix.mscope.common.media;

import org.apache.commons.lang3.StringUtils;

public class MediaStrings {

    /**
     * Equal ignoring case; two nulls match, a null and a value do not.
     */
    public static boolean matches(String value, String expected) {
        // Case is folded per character, so the default locale plays no part.
        return StringUtils.equalsIgnoreCase(value, expected);
    }
}
