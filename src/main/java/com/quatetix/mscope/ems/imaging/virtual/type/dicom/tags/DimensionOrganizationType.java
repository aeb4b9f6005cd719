package com.quatetix.mscope.ems.imaging.virtual.type.dicom.tags;

/**
 * Dimension Organization Type (0020,9311). NOT_APPLICABLE is for images that are not tiled;
 * UNSUPPORTED stands for any value this library does not read, such as 3D.
 */
public enum DimensionOrganizationType {
    TILED_FULL,
    TILED_SPARSE,
    NOT_APPLICABLE,
    UNSUPPORTED;

    /**
     * Exact, case-sensitive match: null, "tiled_full" and "3D" give UNSUPPORTED. NOT_APPLICABLE is
     * never returned here.
     */
    public static DimensionOrganizationType fromDicomValue(String value) {
        if (TILED_FULL.name().equals(value)) {
            return TILED_FULL;
        }
        return TILED_SPARSE.name().equals(value) ? TILED_SPARSE : UNSUPPORTED;
    }
}
