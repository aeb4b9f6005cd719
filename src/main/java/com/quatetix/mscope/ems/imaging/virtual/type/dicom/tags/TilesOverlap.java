package com.quatetix.mscope.ems.imaging.virtual.type.dicom.tags;

/**
 * Tiles Overlap (0048,0304).
 */
public enum TilesOverlap {
    NONE,
    OVERLAPPING,
    UNDEFINED;

    /**
     * "NO" gives NONE, "YES" OVERLAPPING, anything else UNDEFINED.
     */
    public static TilesOverlap fromDicomValue(String value) {
        // Exact match: null, empty and lowercase "no" all give UNDEFINED.
        if ("NO".equals(value)) {
            return NONE;
        }
        return "YES".equals(value) ? OVERLAPPING : UNDEFINED;
    }
}
