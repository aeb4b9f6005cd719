/*
 * Pairs the kind of a secondary image, LABEL or MACRO, with its file. The index tests show a label
 * layer stored as LABEL and an overview layer stored as MACRO. Both fields are set only by the
 * constructor.
 */
package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import com.quatetix.mscope.common.media.SubImageType;

import java.io.File;
import java.io.Serializable;

/**
 * A label or overview image kept beside the layers of a virtual image.
 */
public class DicomSecondaryImageMetaData implements Serializable {

    private static final long serialVersionUID = 1L;

    private SubImageType type;
    private File file;

    @Deprecated
    DicomSecondaryImageMetaData() {
    }

    public DicomSecondaryImageMetaData(SubImageType type, File file) {
        this.type = type;
        this.file = file;
    }

    public SubImageType getType() {
        return type;
    }

    public File getFile() {
        return file;
    }
}
