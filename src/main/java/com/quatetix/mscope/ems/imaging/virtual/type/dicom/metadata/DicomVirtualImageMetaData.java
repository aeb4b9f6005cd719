/*
 * Gathers the DICOM layer files that make up one virtual image, routing secondary images to a
 * separate list. The first accepted primary layer fixes the series and frame-of-reference identity
 * and the name. The index file is named by the SHA-1 hex of the series UID and placed in the image
 * directory.
 */
package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class DicomVirtualImageMetaData implements DicomMetaData {
    private static final long serialVersionUID = 4473481230071026519L;
    private static final Logger log = Logger.getLogger(DicomVirtualImageMetaData.class);

    /**
     * TreeSet keeps files in path order and ignores the same file added twice.
     */
    private SortedSet<File> dataFilePathList = new TreeSet<File>();
    private SortedSet<File> metadataFilePathList = new TreeSet<File>();
    private List<DicomSecondaryImageMetaData> secondaryimages = new ArrayList<DicomSecondaryImageMetaData>();
    private String name = "unknown_name";
    private String seriesInstanceUid = null;
    private String frameOfReference = null;
    private String directoryPath;
    private int dcmIndexVersion = 3;

    /**
     * This constructor leaves directoryPath null, and File(null, child) resolves the index file
     * name on its own.
     */
    @Deprecated
    DicomVirtualImageMetaData() {
    }

    /**
     * The absolute path is stored, so the index file location does not depend on the working
     * directory.
     */
    DicomVirtualImageMetaData(File dirPath) {
        this(dirPath.getAbsolutePath());
    }

    private DicomVirtualImageMetaData(String dirPath) {
        this.directoryPath = dirPath;
    }

    public void addLayer(DicomLayerMetaData layer) {
        // Computed before anything is added, so the first accepted primary layer is treated as the
        // one that sets the identity.
        boolean hasNoDataFiles = hasNoDataFiles();
        if (DicomMetaDataUtil.isSecondaryImage(layer)) {
            DicomMetaDataUtil.addSecondaryImage(layer, secondaryimages);
        } else if (DicomMetaDataUtil.isPartOfVirtualImage(layer, hasNoDataFiles, seriesInstanceUid, frameOfReference)) {
            String seriesInstanceUidLayer = layer.getSeriesInstanceUid();
            String frameOfReferenceLayer = layer.getFrameOfReferenceUid();
            // Identity is taken only from the first layer and later layers never overwrite it; the
            // name becomes the series UID.
            if (hasNoDataFiles) {
                this.seriesInstanceUid = seriesInstanceUidLayer;
                this.frameOfReference = frameOfReferenceLayer;
                this.name = this.seriesInstanceUid;
                log.debug("New DICOM WSI Virtual Image: " + name);
            }
            this.dataFilePathList.add(layer.getFile());
            this.metadataFilePathList.add(layer.getMetaDataFile());
        }
    }

    private boolean hasNoDataFiles() {
        return dataFilePathList.isEmpty();
    }

    public SortedSet<File> getDataFilePathList() {
        return dataFilePathList;
    }

    /**
     * The given set becomes the live field, and the getters return it without copying, so outside
     * changes alter hasNoDataFiles and addLayer.
     */
    public void setDataFilePathList(SortedSet<File> dataFilePathList) {
        this.dataFilePathList = dataFilePathList;
    }

    public SortedSet<File> getMetadataFilePathList() {
        return metadataFilePathList;
    }

    public void setMetadataFilePathList(SortedSet<File> metadataFilePathList) {
        this.metadataFilePathList = metadataFilePathList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSeriesInstanceUid() {
        return seriesInstanceUid;
    }

    public void setSeriesInstanceUid(String seriesInstanceUid) {
        this.seriesInstanceUid = seriesInstanceUid;
    }

    public String getFrameOfReference() {
        return frameOfReference;
    }

    public void setFrameOfReference(String frameOfReference) {
        this.frameOfReference = frameOfReference;
    }

    @JsonIgnore
    public String getDirectoryPath() {
        return directoryPath;
    }

    public void setDirectoryPath(String dirPath) {
        this.directoryPath = dirPath;
    }

    public List<DicomSecondaryImageMetaData> getSecondaryimages() {
        return secondaryimages;
    }

    public int getDcmIndexVersion() {
        return dcmIndexVersion;
    }

    public void setDcmIndexVersion(int version) {
        this.dcmIndexVersion = version;
    }

    public String getSeriesInstanceUidHash() {
        return DicomMetaDataUtil.sha1Hex(this.seriesInstanceUid);
    }

    /**
     * For directory "/data/img" the result is "/data/img/" followed by the series UID hash and
     * ".dcmindex".
     */
    @Override
    public File getDcmIndexFile() {
        return new File(directoryPath, getSeriesInstanceUidHash() + "." + "dcmindex");
    }
}
