package com.quatetix.mscope.common.media;

/**
 * The secondary images of a slide: its label and its overview (macro) image.
 */
public enum SubImageType {
    LABEL,
    /**
     * An OVERVIEW layer is listed in the index as MACRO.
     */
    MACRO
}
