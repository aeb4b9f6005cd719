package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.Serializable;

/**
 * Metadata written to a file of its own: a layer's dcmmetadata sidecar, or a virtual image's
 * dcmindex, which is that image's metadata file.
 */
public interface DicomMetaData extends Serializable {

    /**
     * Defaults to the dcmindex file; a layer gives its dcmmetadata sidecar instead. JsonIgnore
     * keeps it out of the JSON.
     */
    @JsonIgnore
    default File getMetaDataFile() {
        return getDcmIndexFile();
    }

    default File createMetaDataFile() {
        return getDcmIndexFile();
    }

    /**
     * The dcmindex file of a virtual image; a single layer has none.
     */
    @JsonIgnore
    default File getDcmIndexFile() {
        // A layer that doesn't override this has no index file.
        return null;
    }
}
