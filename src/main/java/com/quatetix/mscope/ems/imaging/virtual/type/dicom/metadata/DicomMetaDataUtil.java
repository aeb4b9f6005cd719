/*
 * Reads DICOM headers with dcm4che2, stopping before pixel data, and extracts typed values by tag
 * paths that may reach into nested sequence items. findElement resolves a path in which every tag
 * but the last names a sequence element. The typed getters wrap findElement and convert the value;
 * the numeric parsing getters turn bad text into MalformedDicomFileException. The helpers also
 * decide whether a file or a layer belongs to a virtual image or is a secondary label or overview
 * image, flatten a header into name/value pairs, and derive index file names from a SHA-1 hex
 * digest. isVirtualImageFile works only from the file name and the file meta header.
 * isPartOfVirtualImage works on already parsed layer metadata and adds checks on image flavor and
 * UIDs.
 */
package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import support.Maybe;

import com.quatetix.mscope.common.media.SubImageType;
import com.quatetix.mscope.common.media.MediaStrings;
import com.quatetix.mscope.common.util.ImmutableNameValuePair;
import com.quatetix.mscope.common.util.NameValuePair;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.MalformedDicomFileException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.ElementDictionary;
import org.dcm4che2.data.Tag;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.StopTagInputHandler;
import org.dcm4che2.util.TagUtils;

public class DicomMetaDataUtil {

    private static final Logger logger = Logger.getLogger(DicomMetaDataUtil.class);

    /**
     * Returns the dataset up to, but not including, the pixel data, so large frame data is never
     * loaded. The stream is closed before returning.
     */
    static DicomObject readDicomObject(File file) throws IOException {
        try (DicomInputStream dis = new DicomInputStream(file)) {
            stopAtPixelData(dis);
            return dis.readDicomObject();
        }
    }

    /**
     * Reads only the file meta information header, which is enough for isVirtualImageFile to get
     * the Media Storage SOP Class UID.
     */
    static DicomObject readFileMetaObject(File file) throws IOException {
        try (DicomInputStream dis = new DicomInputStream(file)) {
            stopAtPixelData(dis);
            return dis.readFileMetaInformation();
        }
    }

    private static void stopAtPixelData(DicomInputStream dicomInputStream) {
        // StopTagInputHandler ends parsing when the stream reaches the given tag.
        dicomInputStream.setHandler(new StopTagInputHandler(Tag.PixelData));
    }

    /**
     * The tag path must hold at least one tag, because findElement compares each element against
     * tags[0]. The result is empty if the element is missing or its string value is null.
     */
    static Maybe<String> getString(DicomObject dcmObj, int... tag) {
        Maybe<DicomElement> elementMaybe = findElement(dcmObj, tag);
        return elementMaybe.isPresent() ? stringOf(dcmObj, elementMaybe.get()) : Maybe.empty();
    }

    static Maybe<String[]> getStrings(DicomObject dcmObj, int... tag) {
        Maybe<DicomElement> elementMaybe = findElement(dcmObj, tag);
        return elementMaybe.isPresent() ? stringsOf(dcmObj, elementMaybe.get()) : Maybe.empty();
    }

    /**
     * Get Integer value of DICOM tag in numeric form.
     * DICOM attribute values (value representation = IS) are
     * not allowed to exceed 12 bytes and therefore will fit in an integer.
     *
     * @param dcmObj DICOM Object
     * @param tag    tag of the DICOM attribute to extract
     * @return Integer wrapped in an Optional object, empty if tag not found.
     * @throws MalformedDicomFileException if DICOM value is not in numeric form
     */
    static Optional<Integer> getOptionalInteger(DicomObject dcmObj, int... tag)
            throws MalformedDicomFileException {
        // Works like getIntegerValue but returns java.util.Optional. For example, "512" gives 512,
        // while "5.0" throws MalformedDicomFileException because Integer.parseInt accepts no
        // decimal point.
        Maybe<String> stringMaybe = getString(dcmObj, tag);
        if (stringMaybe.isPresent()) {
            try {
                return Optional.of(Integer.parseInt(stringMaybe.get()));
            } catch (NumberFormatException e) {
                throw new MalformedDicomFileException("Can't convert value '"
                                                      + stringMaybe.get() + "' to a number.", e);
            }
        } else {
            return Optional.empty();
        }
    }

    static Maybe<Integer> getIntegerValue(DicomObject dcmObj, int... tag)
            throws MalformedDicomFileException {
        // An absent tag gives an empty result, but a present value that is not a number is an
        // error, not an empty result.
        Maybe<String> stringMaybe = getString(dcmObj, tag);
        if (stringMaybe.isPresent()) {
            try {
                return Maybe.of(Integer.parseInt(stringMaybe.get()));
            } catch (NumberFormatException e) {
                throw new MalformedDicomFileException("Can't convert value '"
                                                      + stringMaybe.get() + "' to a number.", e);
            }
        } else {
            return Maybe.empty();
        }
    }

    /**
     * Get Double value of DICOM tag in numeric form.
     * DICOM attribute values (value representation = DS) are
     * not allowed to exceed 16 bytes and therefore will fit in an double.
     *
     * @param dcmObj DICOM Object
     * @param tag    tag of the DICOM attribute to extract
     * @return Double wrapped in a Maybe object, empty if tag not found.
     * @throws MalformedDicomFileException if DICOM value is not in numeric form
     */
    static Maybe<Double> getDoubleValue(DicomObject dcmObj, int... tag)
            throws MalformedDicomFileException {
        // Double.parseDouble accepts forms such as "1.5e-3" and "-0.25"; text such as "abc" throws
        // MalformedDicomFileException.
        Maybe<String> stringMaybe = getString(dcmObj, tag);
        if (stringMaybe.isPresent()) {
            try {
                return Maybe.of(Double.parseDouble(stringMaybe.get()));
            } catch (NumberFormatException e) {
                throw new MalformedDicomFileException("Can't convert value '" + stringMaybe.get() + "' to a number.", e);
            }
        } else {
            return Maybe.empty();
        }
    }

    /**
     * The element is located by the path, but its values are read from dcmObj by that element's
     * tag.
     */
    static Maybe<double[]> getDoubles(DicomObject dcmObj, int... tag) {
        Maybe<DicomElement> elementMaybe = findElement(dcmObj, tag);
        return elementMaybe.isPresent() ? doublesOf(dcmObj, elementMaybe.get()) : Maybe.empty();
    }

    static Maybe<Float> getFloatValue(DicomObject dcmObj, int... tag) {
        Maybe<DicomElement> elementMaybe = findElement(dcmObj, tag);
        return elementMaybe.isPresent() ? floatOf(dcmObj, elementMaybe.get()) : Maybe.empty();
    }

    /**
     * Returns the element's raw value bytes, with no character-set decoding.
     */
    static Maybe<byte[]> getBytes(DicomObject dcmObj, int... tag) {
        Maybe<DicomElement> elementMaybe = findElement(dcmObj, tag);
        return elementMaybe.isPresent() ? bytesOf(dcmObj, elementMaybe.get()) : Maybe.empty();
    }

    /**
     * Searches depth first and the first match wins. For the path (A, B), it finds a top-level
     * element with tag A, then searches each item of that sequence, in order, for B. It continues
     * with later top-level elements if no item matches. An element that matches the tag but has no
     * items yields nothing for a longer path.
     */
    static Maybe<DicomElement> findElement(DicomObject dcmObj, int... tags) {
        for (Iterator it = dcmObj.iterator(); it.hasNext(); ) {
            DicomElement element = (DicomElement) it.next();
            if (element.tag() != tags[0]) {
                continue;
            }
            int[] rest = tailOf(tags);
            if (rest.length == 0) {
                return Maybe.of(element);
            }
            if (element.hasItems()) {
                for (int i = 0; i < element.countItems(); i++) {
                    Maybe<DicomElement> optionalElement = findElement(
                            element.getDicomObject(i), rest);
                    if (optionalElement.isPresent()) {
                        return Maybe.of(optionalElement.get());
                    }
                }
            }
        }
        return Maybe.empty();
    }

    /**
     * Copies the path without its first tag; a path of length one gives an empty array, which
     * findElement treats as "this element is the target".
     */
    private static int[] tailOf(int[] tags) {
        return Arrays.copyOfRange(tags, 1, tags.length);
    }

    private static Maybe<String> stringOf(DicomObject dcmObj, DicomElement element) {
        if (dcmObj == null || element == null) {
            return Maybe.empty();
        }
        // The character set comes from the object passed in, which in getStringFrom need not be
        // the object that holds the element.
        String val = element.getString(dcmObj.getSpecificCharacterSet(), false);
        return val == null ? Maybe.empty() : Maybe.of(val);
    }

    private static Maybe<String[]> stringsOf(DicomObject dcmObj, DicomElement element) {
        return dcmObj == null || element == null
                ? Maybe.empty()
                : Maybe.of(element.getStrings(dcmObj.getSpecificCharacterSet(),
                false));
    }

    private static Maybe<double[]> doublesOf(DicomObject dcmObj, DicomElement element) {
        return dcmObj == null || element == null
                ? Maybe.empty()
                : Maybe.of(dcmObj.getDoubles(element.tag()));
    }

    private static Maybe<Float> floatOf(DicomObject dcmObj, DicomElement element) {
        return dcmObj == null || element == null
                ? Maybe.empty()
                : Maybe.of(dcmObj.getFloat(element.tag()));
    }

    private static Maybe<byte[]> bytesOf(DicomObject dcmObj, DicomElement element) {
        return dcmObj == null || element == null
                ? Maybe.empty()
                : Maybe.of(element.getBytes());
    }

    /**
     * The element is searched in dcmObject but decoded with the Specific Character Set of
     * dicomHeader.
     */
    static Maybe<String> getStringFrom(DicomObject dicomHeader, DicomObject dcmObject, int... tag) {
        Maybe<DicomElement> elementMaybe = findElement(dcmObject, tag);
        return elementMaybe.isPresent() ? stringOf(dicomHeader, elementMaybe.get()) : Maybe.empty();
    }

    /**
     * Enforce the presence of a required DICOM value.
     *
     * @param value - value to check
     * @param name  - a name of the value for error reporting purposes
     * @param <T>   - type of the value
     * @return - contained value if it exists
     * @throws MalformedDicomFileException if the value is absent
     */
    static <T> T requireValue(Maybe<T> value, String name) throws MalformedDicomFileException {
        // The name is used only in the exception message.
        if (value.isPresent()) {
            return value.get();
        } else {
            throw new MalformedDicomFileException("Required field can't be found: " + name);
        }
    }

    /**
     * An index extension is accepted without opening the file. A "dcm" file is accepted only if
     * the SOP class UID in its file meta header passes isWsiSopClass, and an IOException from
     * reading it propagates. Every other extension gives false.
     */
    public static boolean isVirtualImageFile(File dicomFile) throws IOException {
        String extension = FilenameUtils.getExtension(dicomFile.getName());

        if (isDcmIndexExtension(extension)) {
            return true;
        }

        if (isDcmExtension(extension)) {
            DicomObject dicomObject = readFileMetaObject(dicomFile);
            Maybe<String> sopClassUid = getString(dicomObject, Tag.MediaStorageSOPClassUID);
            return sopClassUid.isPresent() && isWsiSopClass(sopClassUid.get());
        }

        return false;
    }

    private static boolean isDcmIndexExtension(String extension) {
        return MediaStrings.matches(extension, "dcmindex");
    }

    private static boolean isDcmExtension(String extension) {
        return MediaStrings.matches(extension, "dcm");
    }

    private static boolean isWsiSopClass(String sopClassUid) {
        return MediaStrings.matches(sopClassUid, "1.2.840.10008.5.1.4.1.1.77.1.6");
    }

    public static List<NameValuePair> readNameValuePairs(File file) throws IOException {
        return toNameValuePairs(readDicomObject(file));
    }

    /**
     * Sequences are flattened in place: the pairs of each item are inserted where the sequence
     * appears, and the sequence element itself adds no pair. Items that are not DICOM objects are
     * skipped. Leaf elements keep dataset order, and a tag without a dictionary name is named by
     * its tag string instead.
     */
    private static List<NameValuePair> toNameValuePairs(DicomObject dcmObj) {
        List<NameValuePair> pairs = new ArrayList<>();
        for (Iterator it = dcmObj.iterator(); it.hasNext(); ) {
            DicomElement element = (DicomElement) it.next();
            if (element.hasItems()) {
                for (int i = 0; i < element.countItems(); i++) {
                    if (element.hasDicomObjects()) {
                        pairs.addAll(toNameValuePairs(element.getDicomObject(i)));
                    }
                }
            } else {
                String value = element.getString(dcmObj.getSpecificCharacterSet(), false);
                String name = dcmObj.nameOf(element.tag());
                if (ElementDictionary.getUnkown().equals(name)) {
                    name = TagUtils.toString(element.tag());
                }
                pairs.add(new ImmutableNameValuePair(name, value));
            }
        }
        return pairs;
    }

    static void addSecondaryImage(DicomLayerMetaData layerMetaData,
                                  List<DicomSecondaryImageMetaData> secondaryImageList) {
        SubImageType type;
        // Only the LABEL and OVERVIEW flavors are accepted, mapped to LABEL and MACRO, and any
        // other flavor throws. isSecondaryImage accepts exactly these two flavors, so callers can
        // check it first.
        DicomImageType.ImageFlavor imageFlavor = layerMetaData.getImageType().getImageFlavor();
        if (imageFlavor == DicomImageType.ImageFlavor.LABEL) {
            type = SubImageType.LABEL;
        } else if (imageFlavor == DicomImageType.ImageFlavor.OVERVIEW) {
            type = SubImageType.MACRO;
        } else {
            throw new IllegalArgumentException("Unsupported secondary image type: " + imageFlavor);
        }
        File dicomFile = layerMetaData.getFile();
        secondaryImageList .add(new DicomSecondaryImageMetaData(type, dicomFile));
    }

    static boolean isSecondaryImage(DicomLayerMetaData layerMetaData) {
        DicomImageType.ImageFlavor imageFlavor = layerMetaData.getImageType().getImageFlavor();
        return imageFlavor == DicomImageType.ImageFlavor.OVERVIEW
                || imageFlavor == DicomImageType.ImageFlavor.LABEL;
    }

    /**
     * The checks run in order: the flavor must be VOLUME, then the SOP class must match, then the
     * UIDs must match unless ignoreUniqueIds is set. For example, with ignoreUniqueIds true and
     * seriesUid null, a volume layer with the right SOP class is accepted, and the log names the
     * layer's own series UID.
     */
    static boolean isPartOfVirtualImage(DicomLayerMetaData layerMetaData,
                                        boolean ignoreUniqueIds,
                                        String seriesUid, String frameOfReferenceUid) {
        String path = layerMetaData.getFile().getAbsolutePath();
        String sopClass = layerMetaData.getSopClassUid();

        DicomImageType imageType = layerMetaData.getImageType();
        if (imageType.getImageFlavor() != DicomImageType.ImageFlavor.VOLUME) {
            logger.debug("The image type (0008,0008) of file " + path + " is NOT 'volume'. " +
                         "Will be processed as a secondary image.");
            return false;
        }

        if (!isWsiSopClass(sopClass)) {
            logger.debug("File " + path + " is NOT part of a DICOM WSI Virtual Image. " +
                         "SOP Class UID doesn't match the UID of a WSI.");
            return false;
        }

        if (!ignoreUniqueIds && !matchesVirtualImage(layerMetaData, seriesUid, frameOfReferenceUid)) {
            return false;
        }

        String virtualImageId = seriesUid == null ? layerMetaData.getSeriesInstanceUid() : seriesUid;

        logger.debug("File " + path + " is part of DICOM WSI Virtual Image " + virtualImageId);
        return true;
    }

    private static boolean matchesVirtualImage(DicomLayerMetaData layerMetaData,
                                               String seriesUid, String frameOfReferenceUid) {
        String layerSeriesUid = layerMetaData.getSeriesInstanceUid();
        String layerFrameOfReference = layerMetaData.getFrameOfReferenceUid();
        String path = layerMetaData.getFile().getAbsolutePath();

        boolean matchesSeries = MediaStrings.matches(layerSeriesUid, seriesUid);
        boolean matchesFrameOfRef = MediaStrings.matches(layerFrameOfReference, frameOfReferenceUid);

        // A null series or frame-of-reference UID counts as a mismatch, whatever
        // MediaStrings.matches returns for null. The series is checked first, so its mismatch is
        // the one that gets logged.
        if (seriesUid == null) {
            matchesSeries = false;
        }
        if (frameOfReferenceUid == null) {
            matchesFrameOfRef = false;
        }

        if (!matchesSeries) {
            logger.debug("File " + path + "is NOT part of DICOM WSI Virtual Image " + seriesUid
                         + ": Series Instance UID " + layerSeriesUid + " doesn't match.");
            return false;
        }

        if (!matchesFrameOfRef) {
            logger.debug("File " + path + "is NOT part of DICOM WSI Virtual Image " + seriesUid
                         + ": Frame of reference " + layerFrameOfReference + " doesn't match the one from the Virtual Image: "
                         + frameOfReferenceUid);
            return false;
        }

        return true;
    }

    public static String sha1Hex(String value) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 not available", e);
        }
        // The digest is taken over the UTF-8 bytes and is 20 bytes long. "%02x" writes each byte,
        // negative ones included, as two lowercase hex digits, so the result is always 40
        // characters.
        byte[] bytes = messageDigest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    public static String indexFileName(String value) {
        // The same input always gives the same name, such as 40 hex digits followed by
        // ".dcmindex".
        return sha1Hex(value) + "." + "dcmindex";
    }
}
