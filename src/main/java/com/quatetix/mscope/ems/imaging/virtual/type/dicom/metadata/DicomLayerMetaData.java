/*
 * Reads one DICOM file into the metadata of a single image layer and carries it afterwards as a
 * plain bean, with Jackson annotations steering its JSON form. The constructor parses the file
 * once and then runs loader steps in a fixed order, each filling fields that later steps read.
 * Identifiers, manufacturer, ICC profile and orientation are always read. Layers whose dimension
 * organization is NOT_APPLICABLE stop there. Tiled layers go on to read overlap, concatenation,
 * pixel spacing, pixel matrix and frame counts, and fill tilesData with per-tile entries. Layers
 * order by total pixel matrix size, larger first.
 */
package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataUtil.getBytes;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataUtil.getDoubleValue;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataUtil.getDoubles;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataUtil.getFloatValue;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataUtil.getIntegerValue;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataUtil.getString;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataUtil.getStrings;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataUtil.requireValue;

import support.Maybe;
import support.TileGeneratorParams;

import com.quatetix.mscope.common.media.StringUtil;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.MalformedDicomFileException;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.tags.DimensionOrganizationType;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.tags.TilesOverlap;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dcm4che2.data.DicomObject;

public class DicomLayerMetaData implements DicomMetaData, Comparable {

    private static final Logger logger = Logger.getLogger(DicomLayerMetaData.class);
    private static final long serialVersionUID = 4585785494330885170L;
    private File file;
    private File metaDataFile;
    /**
     * Starts at 3 and only changes through its setter.
     */
    private int dcmMetadataVersion = 3;
    private String mediaStorageSopClassUid;
    /**
     * Parsed from the mandatory ImageType strings; its flavor decides micronsPerPixel and the
     * fallback dimension organization.
     */
    private DicomImageType imageType;
    private String sopClassUid;
    private String sopInstanceUid;
    private String studyInstanceUid;
    private String seriesInstanceUid;
    private String frameOfReferenceUid;
    /**
     * -1 until set: readIdentifiers overwrites instanceNumber (a missing tag throws), while
     * layerNumber changes only through setLayerNumber.
     */
    private int instanceNumber = -1;
    private int layerNumber = -1;
    /**
     * Decides how much of the constructor runs and which way tiles are built.
     */
    private DimensionOrganizationType tileDimOrgType;
    private String concatenationUID;
    private String sopInstanceUidOfConcatenationSource;
    /**
     * Both stay 0 unless the file carries a concatenation UID; the frame offset is handed to the
     * TILED_FULL tile generator.
     */
    private Integer inConcatenationNumber = 0;
    private Integer concatenationFrameOffsetNumber = 0;
    private String manufacturer;
    /**
     * Read only for volume images and otherwise 0; apparentMagnification is computed from it.
     */
    private double micronsPerPixel;
    private int apparentMagnification;
    private int totalPixelMatrixColumns;
    private int totalPixelMatrixRows;
    private int totalPixelMatrixFocalPlanes;
    private float imagedVolumeDepth;
    /**
     * Columns times rows, computed in long; it is the only key compareByPixelMatrixSize orders by.
     */
    private long totalPixelMatrixSize;
    private int tileWidth;
    private int tileHeight;
    /**
     * Tile grid size along columns and rows, derived from the pixel matrix and tile size in
     * loadPixelMatrix.
     */
    private int xTileCount;
    private int yTileCount;
    private TilesOverlap tileOverlap;
    /**
     * Only changed through setters in this class; the tile loaders do not fill them.
     */
    private int overlapX = 0;
    private int overlapY = 0;
    /**
     * numberOfTiles counts the whole layer and tilesCountInCurrentFile only the frames in this
     * file; they differ only for concatenated instances.
     */
    private int numberOfTiles;
    private int tilesCountInCurrentFile;
    /**
     * Filled in place by DicomTileMetaDataUtil during loadTileMetaData; stays empty for
     * NOT_APPLICABLE layers.
     */
    private Map<Integer, Map<String, DicomTileMetaData>> tilesData = new HashMap<>();
    private boolean pixelDataProviderUrlFound;
    /**
     * Null when the file has no profile, when it cannot be read or repaired, or when it matches
     * the platform sRGB profile byte for byte.
     */
    ICC_Profile iccProfile;
    private double[] imageOrientationSlide;

    /**
     * Leaves every field at its initializer value; nothing is read from any file.
     */
    @Deprecated
    DicomLayerMetaData() {
    }

    /**
     * Order matters: file must be set before createMetaDataFile, and readIdentifiers fills
     * imageType, which the dimension organization lookup needs.
     */
    DicomLayerMetaData(final File file) throws IOException, MalformedDicomFileException {
        this.file = file;
        metaDataFile = createMetaDataFile();

        // The file is parsed once here; every later step reads from this object.
        final DicomObject dicomObject = DicomMetaDataUtil.readDicomObject(file);

        readIdentifiers(dicomObject);

        tileDimOrgType = DicomLayerMetaDataUtil.resolveDimensionOrganizationType(dicomObject, imageType);

        manufacturer = DicomLayerMetaDataUtil.getManufacturer(dicomObject);

        // ICC profile and orientation are read even for layers that stop at the early return
        // below.
        loadIccProfile(dicomObject);

        loadImageOrientation(dicomObject);

        // Layers without tile organization keep only identifiers, manufacturer, ICC profile and
        // orientation; every tile field stays at its default and tileOverlap stays null.
        if (tileDimOrgType == DimensionOrganizationType.NOT_APPLICABLE) {
            return;
        }

        loadTileOverlap(dicomObject);

        // Must run before loadTileCounts and loadTileMetaData, which read concatenationUID and
        // concatenationFrameOffsetNumber.
        loadConcatenation(dicomObject);

        loadMicronsPerPixel(dicomObject);

        // Depends on micronsPerPixel from the previous step, which is 0 for non-volume images.
        apparentMagnification = DicomLayerMetaDataUtil.computeApparentMagnification(micronsPerPixel);

        // Pixel matrix and tile sizes must exist before the tile counts, which multiply xTileCount
        // by yTileCount for concatenations.
        loadPixelMatrix(dicomObject);

        loadTileCounts(dicomObject);

        // Only the presence of this tag is recorded; its value is not kept.
        pixelDataProviderUrlFound = DicomMetaDataUtil.getString(dicomObject, 0x287FE0).isPresent();

        loadTileMetaData(dicomObject);
    }

    @JsonIgnore
    private void readIdentifiers(final DicomObject obj) throws MalformedDicomFileException {
        // Each requireValue throws MalformedDicomFileException naming the tag when the value is
        // absent, so a file missing any of these is rejected before anything else is read.
        mediaStorageSopClassUid = requireValue(getString(obj, 0x20002), "MediaStorageSOPClassUID");
        sopClassUid = requireValue(getString(obj, 0x80016), "SOPClassUID");
        String[] imageTypeArray = requireValue(getStrings(obj, 0x80008), "ImageType");
        imageType = new DicomImageType(imageTypeArray);
        sopInstanceUid = requireValue(getString(obj, 0x80018), "SOPInstanceUID");
        studyInstanceUid = requireValue(getString(obj, 0x20000D), "StudyInstanceUID");
        seriesInstanceUid = requireValue(getString(obj, 0x20000E), "SeriesInstanceUID");
        frameOfReferenceUid = requireValue(getString(obj, 0x200052), "FrameOfReferenceUID");
        instanceNumber = requireValue(getIntegerValue(obj, 0x200013), "InstanceNumber");
    }

    /**
     * Without a concatenation UID the method returns and the defaults stay; once the UID is
     * present, the three companion values become mandatory.
     */
    private void loadConcatenation(final DicomObject obj) throws MalformedDicomFileException {
        final Maybe<String> uidValue = getString(obj, 0x209161);

        if (!uidValue.isPresent()) {
            return;
        }

        concatenationUID = uidValue.get();

        // The source UID and both numbers are required together; any missing one rejects the whole
        // file.
        sopInstanceUidOfConcatenationSource = requireValue(
            getString(obj, 0x200242), "SOPInstanceUIDOfConcatenationSource");

        inConcatenationNumber = requireValue(
            getIntegerValue(obj, 0x209162), "InconcatenationNumber");

        concatenationFrameOffsetNumber = requireValue(
            getIntegerValue(obj, 0x209228), "ConcatenationFrameOffsetNumber");
    }

    @JsonIgnore
    private void loadMicronsPerPixel(final DicomObject obj) throws MalformedDicomFileException {
        // Only volume images read pixel spacing; every other flavor gets 0.
        if (imageType.getImageFlavor() == DicomImageType.ImageFlavor.VOLUME) {
            micronsPerPixel = DicomLayerMetaDataUtil.readMicronsPerPixel(obj);
        } else {
            micronsPerPixel = 0;
        }
    }

    private void loadPixelMatrix(final DicomObject obj) throws MalformedDicomFileException {
        totalPixelMatrixColumns = requireValue(getIntegerValue(obj, 0x480006), "TotalPixelMatrixColumns");
        totalPixelMatrixRows = requireValue(getIntegerValue(obj, 0x480007), "TotalPixelMatrixRows");

        totalPixelMatrixSize = DicomLayerMetaDataUtil.computeTotalPixelMatrixSize(totalPixelMatrixColumns, totalPixelMatrixRows);

        final Maybe<Integer> totalPixelMatrixFocalPlanesValue = getIntegerValue(obj, 0x480303);
        // A missing focal plane count defaults to a single plane.
        totalPixelMatrixFocalPlanes = totalPixelMatrixFocalPlanesValue.isPresent()
            ? totalPixelMatrixFocalPlanesValue.get() : 1;

        final Maybe<Float> imagedVolumeDepthValue = getFloatValue(obj, 0x480003);
        // When the depth tag is absent, the field keeps its current value, 0 for a freshly built
        // object; a present but null value also gives 0.
        if (imagedVolumeDepthValue.isPresent()) {
            imagedVolumeDepth = (imagedVolumeDepthValue.get() == null)
                ? 0 : imagedVolumeDepthValue.get();
        }

        // Tile width comes from Columns and tile height from Rows, the dimensions of one frame.
        tileWidth = requireValue(getIntegerValue(obj, 0x280011), "Columns");
        tileHeight = requireValue(getIntegerValue(obj, 0x280010), "Rows");
        xTileCount = DicomLayerMetaDataUtil.computeXTileCount(totalPixelMatrixColumns, tileWidth);
        yTileCount = DicomLayerMetaDataUtil.computeYTileCount(totalPixelMatrixRows, tileHeight);
    }

    private void loadTileOverlap(final DicomObject obj) {
        // TILED_FULL always means no overlap, whatever the file says; other types read the overlap
        // tag and fall back to UNDEFINED.
        switch (tileDimOrgType) {
            case TILED_FULL:
                tileOverlap = TilesOverlap.NONE;
                break;
            default:
                final Maybe<String> tileOverlapString = getString(obj, 0x480304);
                if (tileOverlapString.isPresent()) {
                    tileOverlap = TilesOverlap.fromDicomValue(tileOverlapString.get());
                } else {
                    // no overlap information in the file
                    tileOverlap = TilesOverlap.UNDEFINED;
                }
        }
    }

    @JsonIgnore
    private void loadTileCounts(final DicomObject obj) throws MalformedDicomFileException {
        // NumberOfFrames is mandatory for every tiled layer.
        final int tilesCount = requireValue(
            getIntegerValue(obj, 0x280008), "NumberOfFrames");

        tilesCountInCurrentFile = tilesCount;

        // Concatenated instances may contain only subset of tiles
        if (StringUtil.isEmpty(concatenationUID)) {
            numberOfTiles = tilesCount;
        } else {
            // Example: a concatenated part holding 30 frames of a 10 x 8 grid gets
            // tilesCountInCurrentFile 30 and numberOfTiles 80.
            numberOfTiles = xTileCount * yTileCount;
        }
    }

    private void loadImageOrientation(final DicomObject obj) {
        // A missing orientation leaves the field null rather than an empty array.
        final Maybe<double[]> imageOrientationSlideValue = getDoubles(obj, 0x480102);
        this.imageOrientationSlide = imageOrientationSlideValue.isPresent()
            ? imageOrientationSlideValue.get() : null;
    }

    private void loadIccProfile(final DicomObject obj) {
        final Maybe<byte[]> iccProfileValue = getBytes(obj, 0x480105, 0x282000);

        if (iccProfileValue.isPresent()) {
            logger.debug("ICCProfile found");

            ICC_Profile profile;

            // getInstance signals unreadable profile data with an exception; every failure goes to
            // recoverIccProfile, which returns null when it cannot repair the data.
            try {
                profile = ICC_Profile.getInstance(iccProfileValue.get());
                logger.debug("ICCProfile read OK!");
            } catch (final Exception e) {
                profile = recoverIccProfile(iccProfileValue.get(), e);
            }

            // An embedded profile identical to the platform sRGB profile needs no correction, so
            // it is stored as null just like an absent one.
            if (profile != null && Arrays.equals(profile.getData(), ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData())) {
                logger.debug("ICCProfile is sRGB, skipping correction");
                iccProfile = null;
            } else {
                iccProfile = profile;
            }
        } else {
            iccProfile = null;
        }
    }

    // The ICC profile carries its real size in its first 4 bytes (big-endian).
    // If the data we got is 1 to 4 bytes shorter than that size, the profile is
    // loaded again from a copy padded with zero bytes up to the declared size.
    private ICC_Profile recoverIccProfile(final byte[] iccBytes, final Exception originalCause) {
        // Fewer than 4 bytes cannot hold the size header, so such data goes straight to the error
        // path.
        if (iccBytes.length >= 4) {
            final int declaredSize = ((iccBytes[0] & 0xFF) << 24)
                | ((iccBytes[1] & 0xFF) << 16)
                | ((iccBytes[2] & 0xFF) << 8)
                | (iccBytes[3] & 0xFF);
            // Example: the header declares 3144 bytes and the array holds 3141, so missingBytes is
            // 3 and a 3144-byte copy is loaded; a difference of 0, a negative one or more than 4
            // skips padding.
            final int missingBytes = declaredSize - iccBytes.length;

            if (missingBytes >= 1 && missingBytes <= 4) {
                try {
                    final ICC_Profile recovered = ICC_Profile.getInstance(Arrays.copyOf(iccBytes, declaredSize));
                    logger.warn("ICCProfile in " + file.getName() + " was truncated by "
                        + missingBytes + " byte(s), loaded successfully with padding.");
                    return recovered;
                } catch (final Exception paddingFailure) {
                    // The padded copy still failed; this logs the padding failure's message and
                    // gives up.
                    logger.error("Corrupted ICCProfile in " + file.getAbsolutePath()
                        + ", padding by " + missingBytes + " byte(s) failed, color correction will be skipped: "
                        + paddingFailure.getMessage());
                    return null;
                }
            }
        }

        // Logs the original parsing failure with its stack trace; returning null leads to no color
        // correction.
        logger.error("Corrupted ICCProfile in " + file.getAbsolutePath()
            + ", color correction will be skipped.", originalCause);
        return null;
    }

    private void loadTileMetaData(final DicomObject obj) throws MalformedDicomFileException {
        // Each organization type builds tilesData its own way; the tile size, matrix size and
        // concatenation fields set earlier must already be filled.
        switch (tileDimOrgType) {
            case TILED_FULL:
                // offsets from the shared functional groups, 0 when absent
                final int rowPosIndex = DicomMetaDataUtil.getOptionalInteger(obj, 0x52009229, 0x40072A)
                    .orElse(0);
                final int colPosIndex = DicomMetaDataUtil.getOptionalInteger(obj, 0x52009229, 0x40073A)
                    .orElse(0);
                final int zOffset = DicomMetaDataUtil.getOptionalInteger(obj, 0x52009229, 0x40074A)
                    .orElse(0);

                // Everything the generator uses comes through this object; the frame offset is 0
                // unless the file belongs to a concatenation.
                final TileGeneratorParams tileGeneratorParams = new TileGeneratorParams(
                    tilesCountInCurrentFile,
                    tileWidth,
                    tileHeight,
                    totalPixelMatrixColumns,
                    totalPixelMatrixRows,
                    totalPixelMatrixFocalPlanes,
                    imagedVolumeDepth,
                    rowPosIndex,
                    colPosIndex,
                    zOffset,
                    concatenationFrameOffsetNumber);

                // Adds entries to tilesData in place rather than returning a new map.
                DicomTileMetaDataUtil.generateTiles(tileGeneratorParams, tilesData);
                break;
            case TILED_SPARSE:
                // The three positions are read as optional values and passed on unchecked,
                // together with the whole DICOM object.
                final Maybe<Double> rowPositionIndex = getDoubleValue(obj, 0x52009229, 0x48021A, 0x40072A);
                final Maybe<Double> colPositionIndex = getDoubleValue(obj, 0x52009229, 0x48021A, 0x40073A);
                final Maybe<Double> zPositionIndex = getDoubleValue(obj, 0x52009229, 0x48021A, 0x40074A);
                DicomTileMetaDataUtil.populateTiles(obj, tilesData, rowPositionIndex, colPositionIndex, zPositionIndex);
                break;
            // Not reached from the constructor, which returns earlier for this type.
            case NOT_APPLICABLE:
                return;
            // Any other organization type is treated as a malformed file.
            default:
                throw new MalformedDicomFileException(
                    "Unsupported Dimension Organization Type, provided value is " + tileDimOrgType);
        }
    }

    /**
     * Same value as getTotalPixelMatrixFocalPlanes.
     */
    public int focalPlaneCount() {
        return getTotalPixelMatrixFocalPlanes();
    }

    // larger layers first; layers of equal size never compare as equal
    public int compareByPixelMatrixSize(final DicomLayerMetaData layer) {
        if (this == layer) {
            return 0;
        }
        // Example: this layer has 100 pixels and the other 400; Long.compare(400, 100) is
        // positive, so this layer sorts after the larger one.
        final int cmp = Long.compare(layer.totalPixelMatrixSize, totalPixelMatrixSize);

        if (cmp == 0 ) {
            return 1;
        }

        return cmp;
    }


    /**
     * Setters only store the value; derived fields such as xTileCount, totalPixelMatrixSize or
     * apparentMagnification are not recomputed.
     */
    public void setTileWidth(final int tileWidth) {
        this.tileWidth = tileWidth;
    }

    public void setTileHeight(final int tileHeight) {
        this.tileHeight = tileHeight;
    }

    /**
     * Does not refresh metaDataFile, which the constructor derived from the original file.
     */
    public void setFile(final File file) {
        this.file = file;
    }

    public String getFrameOfReferenceUid() {
        return frameOfReferenceUid;
    }

    public String getSeriesInstanceUid() {
        return seriesInstanceUid;
    }

    public String getSopClassUid() {
        return sopClassUid;
    }

    public String getMediaStorageSopClassUid() {
        return mediaStorageSopClassUid;
    }

    /**
     * Null when the file is not part of a concatenation.
     */
    public String getConcatenationUID() {
        return concatenationUID;
    }

    public void setConcatenationUID(final String concatenationUID) {
        this.concatenationUID = concatenationUID;
    }

    public String getSopInstanceUid() {
        return sopInstanceUid;
    }

    public void setSopInstanceUid(final String sopInstanceUid) {
        this.sopInstanceUid = sopInstanceUid;
    }

    public String getStudyInstanceUid() {
        return studyInstanceUid;
    }

    public void setStudyInstanceUid(final String studyInstanceUid) {
        this.studyInstanceUid = studyInstanceUid;
    }

    public String getSopInstanceUidOfConcatenationSource() {
        return sopInstanceUidOfConcatenationSource;
    }

    public void setSopInstanceUidOfConcatenationSource(final String sopInstanceUidOfConcatenationSource) {
        this.sopInstanceUidOfConcatenationSource = sopInstanceUidOfConcatenationSource;
    }

    public DimensionOrganizationType getTileDimOrgType() {
        return tileDimOrgType;
    }

    public void setTileDimOrgType(final DimensionOrganizationType tileDimOrgType) {
        this.tileDimOrgType = tileDimOrgType;
    }

    public Integer getInConcatenationNumber() {
        return inConcatenationNumber;
    }

    public void setInConcatenationNumber(final Integer inConcatenationNumber) {
        this.inConcatenationNumber = inConcatenationNumber;
    }

    public Integer getConcatenationFrameOffsetNumber() {
        return concatenationFrameOffsetNumber;
    }

    public void setConcatenationFrameOffsetNumber(final Integer concatenationFrameOffsetNumber) {
        this.concatenationFrameOffsetNumber = concatenationFrameOffsetNumber;
    }

    public int getTilesCountInCurrentFile() {
        return tilesCountInCurrentFile;
    }

    public void setTilesCountInCurrentFile(final int tilesCountInCurrentFile) {
        this.tilesCountInCurrentFile = tilesCountInCurrentFile;
    }

    /**
     * An empty string, not null, when the file has no manufacturer tag.
     */
    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(final String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public long getTotalPixelMatrixSize() {
        return totalPixelMatrixSize;
    }

    public void setFrameOfReferenceUid(final String frameOfReferenceUid) {
        this.frameOfReferenceUid = frameOfReferenceUid;
    }

    public void setSeriesInstanceUid(final String seriesInstanceUid) {
        this.seriesInstanceUid = seriesInstanceUid;
    }

    public void setSopClassUid(final String sopClassUid) {
        this.sopClassUid = sopClassUid;
    }

    public void setMediaStorageSopClassUid(final String mediaStorageSopClassUid) {
        this.mediaStorageSopClassUid = mediaStorageSopClassUid;
    }

    public int getTotalPixelMatrixColumns() {
        return totalPixelMatrixColumns;
    }

    public void setTotalPixelMatrixColumns(final int totalPixelMatrixColumns) {
        this.totalPixelMatrixColumns = totalPixelMatrixColumns;
    }

    public int getTotalPixelMatrixRows() {
        return totalPixelMatrixRows;
    }

    public void setTotalPixelMatrixRows(final int totalPixelMatrixRows) {
        this.totalPixelMatrixRows = totalPixelMatrixRows;
    }

    public int getTotalPixelMatrixFocalPlanes() {
        return totalPixelMatrixFocalPlanes;
    }

    public void setTotalPixelMatrixFocalPlanes(final int totalPixelMatrixFocalPlanes) {
        this.totalPixelMatrixFocalPlanes = totalPixelMatrixFocalPlanes;
    }

    public float getImagedVolumeDepth() {
        return imagedVolumeDepth;
    }

    public void setImagedVolumeDepth(final float imagedVolumeDepth) {
        this.imagedVolumeDepth = imagedVolumeDepth;
    }

    public void setTotalPixelMatrixSize(final long totalPixelMatrixSize) {
        this.totalPixelMatrixSize = totalPixelMatrixSize;
    }

    public void setPixelDataProviderUrlFound(final boolean pixelDataProviderUrlFound) {
        this.pixelDataProviderUrlFound = pixelDataProviderUrlFound;
    }

    /**
     * Serialized under the field's name instead of the name Jackson would derive from this getter.
     */
    @JsonProperty("pixelDataProviderUrlFound")
    public boolean hasPixelDataProviderUrl() {
        return pixelDataProviderUrlFound;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public File getFile() {
        return file;
    }

    /**
     * Derived from the total matrix size and the tile size during construction.
     */
    public int getXTileCount() {
        return xTileCount;
    }

    public int getYTileCount() {
        return yTileCount;
    }

    public void setXTileCount(final int xTileCount) {
        this.xTileCount = xTileCount;
    }

    public void setYTileCount(final int yTileCount) {
        this.yTileCount = yTileCount;
    }

    /**
     * Returns the map itself, so changes made through it alter this layer's tiles.
     */
    public Map<Integer, Map<String, DicomTileMetaData>> getTilesData() {
        return tilesData;
    }

    public void setTilesData(final Map<Integer, Map<String, DicomTileMetaData>> tilesData) {
        this.tilesData = tilesData;
    }

    public int getNumberOfTiles() {
        return numberOfTiles;
    }

    public void setNumberOfTiles(final int numberOfTiles) {
        this.numberOfTiles = numberOfTiles;
    }

    /**
     * 0 for non-volume images, and -1000 when the spacing string does not parse.
     */
    public double getMicronsPerPixel() {
        return micronsPerPixel;
    }

    public void setMicronsPerPixel(final double micronsPerPixel) {
        this.micronsPerPixel = micronsPerPixel;
    }

    /**
     * 0 for NOT_APPLICABLE layers, where it is never computed; Integer.MAX_VALUE when
     * micronsPerPixel is 0, because the double division gives infinity before the int cast.
     */
    public int getApparentMagnification() {
        return apparentMagnification;
    }

    public void setApparentMagnification(final int apparentMagnification) {
        this.apparentMagnification = apparentMagnification;
    }

    public DicomImageType getImageType() {
        return imageType;
    }

    public void setImageType(final DicomImageType imageType) {
        this.imageType = imageType;
    }

    /**
     * Excluded from JSON output; an object built without a file only gets it through the setter.
     */
    @JsonIgnore
    public File getMetaDataFile() {
        return metaDataFile;
    }

    public void setMetaDataFile(final File metaDataFile) {
        this.metaDataFile = metaDataFile;
    }

    public int getInstanceNumber() {
        return instanceNumber;
    }

    public void setInstanceNumber(final int instanceNumber) {
        this.instanceNumber = instanceNumber;
    }

    public int getLayerNumber() {
        return layerNumber;
    }

    public void setLayerNumber(final int layerNumber) {
        this.layerNumber = layerNumber;
    }

    public int getOverlapX() {
        return overlapX;
    }

    public void setOverlapX(int overlapX) {
        this.overlapX = overlapX;
    }

    public int getOverlapY() {
        return overlapY;
    }

    public void setOverlapY(int overlapY) {
        this.overlapY = overlapY;
    }

    public int getDcmMetadataVersion() {
        return dcmMetadataVersion;
    }

    public void setDcmMetadataVersion(int dcmMetadataVersion) {
        this.dcmMetadataVersion = dcmMetadataVersion;
    }

    /**
     * Null means that no color correction is applied; see loadIccProfile for the cases.
     */
    public ICC_Profile getIccProfile() {
        return iccProfile;
    }

    public void setIccProfile(ICC_Profile iccProfile) {
        this.iccProfile = iccProfile;
    }

    public double[] getImageOrientationSlide() {
        return imageOrientationSlide;
    }

    public void setImageOrientationSlide(double[] imageOrientationSlide) {
        this.imageOrientationSlide = imageOrientationSlide;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the orientation values, while the other fields rely on their own
        // toString.
        return "DicomLayerMetaData{" +
            "file=" + file +
            ", metaDataFile=" + metaDataFile +
            ", dcmMetadataVersion=" + dcmMetadataVersion +
            ", mediaStorageSopClassUid='" + mediaStorageSopClassUid + '\'' +
            ", imageType=" + imageType +
            ", sopClassUid='" + sopClassUid + '\'' +
            ", sopInstanceUid='" + sopInstanceUid + '\'' +
            ", studyInstanceUid='" + studyInstanceUid + '\'' +
            ", seriesInstanceUid='" + seriesInstanceUid + '\'' +
            ", frameOfReferenceUid='" + frameOfReferenceUid + '\'' +
            ", instanceNumber=" + instanceNumber +
            ", layerNumber=" + layerNumber +
            ", tileDimOrgType=" + tileDimOrgType +
            ", concatenationUID='" + concatenationUID + '\'' +
            ", sopInstanceUidOfConcatenationSource='" + sopInstanceUidOfConcatenationSource + '\'' +
            ", inConcatenationNumber=" + inConcatenationNumber +
            ", concatenationFrameOffsetNumber=" + concatenationFrameOffsetNumber +
            ", manufacturer='" + manufacturer + '\'' +
            ", micronsPerPixel=" + micronsPerPixel +
            ", apparentMagnification=" + apparentMagnification +
            ", totalPixelMatrixColumns=" + totalPixelMatrixColumns +
            ", totalPixelMatrixRows=" + totalPixelMatrixRows +
            ", totalPixelMatrixFocalPlanes=" + totalPixelMatrixFocalPlanes +
            ", imagedVolumeDepth=" + imagedVolumeDepth +
            ", totalPixelMatrixSize=" + totalPixelMatrixSize +
            ", tileWidth=" + tileWidth +
            ", tileHeight=" + tileHeight +
            ", xTileCount=" + xTileCount +
            ", yTileCount=" + yTileCount +
            ", tileOverlap=" + tileOverlap +
            ", overlapX=" + overlapX +
            ", overlapY=" + overlapY +
            ", numberOfTiles=" + numberOfTiles +
            ", tilesCountInCurrentFile=" + tilesCountInCurrentFile +
            ", tilesData=" + tilesData +
            ", pixelDataProviderUrlFound=" + pixelDataProviderUrlFound +
            ", iccProfile=" + iccProfile +
            ", imageOrientationSlide=" + Arrays.toString(imageOrientationSlide) +
            '}';
    }


    /**
     * Null for NOT_APPLICABLE layers, where loadTileOverlap never runs.
     */
    public TilesOverlap getTileOverlap() {
        return tileOverlap;
    }

    public void setTileOverlap(TilesOverlap tileOverlap) {
        this.tileOverlap = tileOverlap;
    }

    @Override
    public File createMetaDataFile() {
        // Depends on file, so file must be set first; the constructor calls this right after
        // assigning it.
        return DicomMetaDataFileHandler.siblingWithExtension(file, "dcmmetadata");
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not a DicomLayerMetaData.
        return compareByPixelMatrixSize((DicomLayerMetaData) o);
    }
}
