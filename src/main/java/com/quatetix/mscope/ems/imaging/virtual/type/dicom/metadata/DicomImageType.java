package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import java.io.Serializable;

/**
 * Image Type (0008,0008) of a WSI file, whose third value tells the image flavor.
 */
public class DicomImageType implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ImageFlavor {
        VOLUME,
        LABEL,
        OVERVIEW,
        /** any other third value, such as THUMBNAIL, or none */
        OTHER
    }

    private ImageFlavor imageFlavor;

    /**
     * Leaves imageFlavor null, so getImageFlavor gives null and toString gives "null".
     */
    @Deprecated
    DicomImageType() {
    }

    public DicomImageType(String[] values) {
        imageFlavor = ImageFlavor.OTHER;
        // Only the third value counts, and it must match exactly, case included. "volume", or
        // fewer than three values, gives OTHER.
        for (ImageFlavor flavor : ImageFlavor.values()) {
            if (values.length > 2 && flavor.name().equals(values[2])) {
                imageFlavor = flavor;
            }
        }
    }

    public ImageFlavor getImageFlavor() {
        return imageFlavor;
    }

    @Override
    public String toString() {
        return String.valueOf(imageFlavor);
    }
}
