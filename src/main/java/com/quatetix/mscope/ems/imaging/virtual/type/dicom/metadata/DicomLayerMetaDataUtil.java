/*
 * Static helpers that DicomLayerMetaData uses to turn raw tag values into layer properties:
 * dimension organization fallback, manufacturer, pixel spacing, magnification, pixel matrix size
 * and tile grid counts. Each works only on its arguments and keeps no state.
 */
package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataUtil.getString;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataUtil.requireValue;

import support.Maybe;

import com.quatetix.mscope.common.MathUtil;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.MalformedDicomFileException;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.tags.DimensionOrganizationType;

import org.dcm4che2.data.DicomObject;

public class DicomLayerMetaDataUtil {


    /**
     * An explicit dimension organization tag always wins; without it, non-volume images are
     * NOT_APPLICABLE and volume images are TILED_SPARSE.
     */
    protected static DimensionOrganizationType resolveDimensionOrganizationType(
        final DicomObject obj, final DicomImageType imageType) {

        final Maybe<String> typeValue = getString(
            obj, 0x209311);

        if (typeValue.isPresent()) {
            return DimensionOrganizationType.fromDicomValue(
                typeValue.get());
        }

        if (imageType.getImageFlavor() != DicomImageType.ImageFlavor.VOLUME) {
            return DimensionOrganizationType.NOT_APPLICABLE;
        }

        return DimensionOrganizationType.TILED_SPARSE;
    }


    protected static String getManufacturer(final DicomObject obj) {
        final Maybe<String> manufacturerValue
            = getString(obj, 0x80070);

        return manufacturerValue.isPresent() ? manufacturerValue.get() : "";
    }


    protected static double readMicronsPerPixel(final DicomObject obj)
        throws MalformedDicomFileException {

        // Only the first spacing value is used, scaled by 1000; for example, 0.00025\0.00025 gives
        // 0.25.
        return parsePixelSpacing(
            requireValue(getString(
                obj, 0x52009229, 0x289110, 0x280030),
                "PixelSpacing")) * 1000;
    }


    private static double parsePixelSpacing(final String spacingPair) {
        // The regex matches one literal backslash, the separator of multi-valued strings; a string
        // without one yields the whole string.
        final String firstValue = spacingPair.split("\\\\")[0];

        try {
            return Double.parseDouble(firstValue);
        } catch (final NumberFormatException e) {
            // Unparsable input yields -1, so readMicronsPerPixel returns -1000 instead of
            // throwing.
            return -1;
        }
    }


    protected static int computeApparentMagnification(final double micronsPerPixel) {
        // Example: 0.25 gives 36.19, truncated to 36; -1000 gives 0.
        return (int) (9.04896 / micronsPerPixel);
    }


    protected static long computeTotalPixelMatrixSize(
        final int totalPixelMatrixColumns, final int totalPixelMatrixRows) {

        // Casting before multiplying avoids int overflow: 100000 x 80000 is 8,000,000,000.
        return (long) totalPixelMatrixColumns * (long) totalPixelMatrixRows;
    }


    /**
     * These grid counts are what loadTileCounts multiplies for concatenated layers.
     */
    protected static int computeXTileCount(
        final int totalPixelMatrixColumns, final int tileWidth) {

        return MathUtil.ceilDiv(
            totalPixelMatrixColumns,
            tileWidth);
    }


    protected static int computeYTileCount(
        final int totalPixelMatrixRows, final int tileHeight) {

        return MathUtil.ceilDiv(
            totalPixelMatrixRows,
            tileHeight);
    }

}
