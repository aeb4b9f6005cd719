/*
 * Builds layer files in a temporary folder from dump templates plus edits given as pairs of a tag
 * and its replacement text, where null drops the tag. Each file is parsed, and the test checks the
 * derived values: pixel spacing, tile grid, tile keys per focal plane, identifiers, ICC profile
 * handling and the errors for missing or unusable values. Tile maps are keyed first by focal-plane
 * position in nanometres, then by "x_y" of the tile's top-left pixel counted from 1.
 */
package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataFileHandler.parseLayerMetaData;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomTestFiles.dicom;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomTestFiles.iccProfile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.quatetix.mscope.ems.imaging.virtual.type.dicom.MalformedDicomFileException;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.tags.DimensionOrganizationType;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.tags.TilesOverlap;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 1: parseLayerMetaData reads one layer file.
 */
public class DicomLayerMetaDataTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shorthand that builds a file named layer from the dump and edits and parses it at once.
     */
    private DicomLayerMetaData parse(String dump, String... edits) throws Exception {
        return parseLayerMetaData(dicom(folder.getRoot(), "layer", dump, edits));
    }

    /**
     * Expected keys for a 4 x 3 grid of 256-pixel tiles, from row firstRow and column firstColumn
     * on to the end, taken row by row. Each key joins column*256+1 and row*256+1, so tileKeys(1,
     * 2) starts at 513_257 and holds the last 6 of the 12 tiles.
     */
    private static Set<String> tileKeys(int firstRow, int firstColumn) {
        Set<String> keys = new TreeSet<>();
        for (int row = firstRow; row < 3; row++) {
            // Only the first row starts at firstColumn; every later row starts at column 0.
            for (int column = row == firstRow ? firstColumn : 0; column < 4; column++) {
                keys.add((column * 256 + 1) + "_" + (row * 256 + 1));
            }
        }
        return keys;
    }

    @Test
    public void parsesTiledFullLayer() throws Exception {
        DicomLayerMetaData layer = parse("volume.dump");

        assertEquals(0.25, layer.getMicronsPerPixel(), 1e-9);
        assertEquals(36, layer.getApparentMagnification());
        // 4 columns by 3 rows gives 12 tiles, all in the single focal plane keyed 0.
        assertEquals(4, layer.getXTileCount());
        assertEquals(3, layer.getYTileCount());
        assertEquals(12, layer.getNumberOfTiles());
        assertEquals(TilesOverlap.NONE, layer.getTileOverlap());
        assertEquals("1.2.826.0.1.3680043.10.1.4", layer.getSopInstanceUid());
        assertEquals("1.2.826.0.1.3680043.10.1.1", layer.getStudyInstanceUid());
        assertEquals("1.2.826.0.1.3680043.10.1.2", layer.getSeriesInstanceUid());
        assertEquals("1.2.826.0.1.3680043.10.1.3", layer.getFrameOfReferenceUid());
        assertEquals(1, layer.getInstanceNumber());
        assertEquals("Mikroskopbau Jörg", layer.getManufacturer());
        assertArrayEquals(new double[]{0, -1, 0, -1, 0, 0}, layer.getImageOrientationSlide(), 0);
        assertEquals(Set.of(0), layer.getTilesData().keySet());
        assertEquals(tileKeys(0, 0), layer.getTilesData().get(0).keySet());
        // 513_257 is column 2 of row 1; counted row by row from 1, that is 1*4 + 2 + 1 = 7.
        assertEquals(7, layer.getTilesData().get(0).get("513_257").getIndexInSequence());
    }

    @Test
    public void tiledFullLayersSpanFocalPlanesAndConcatenations() throws Exception {
        // Doubling the frame count to 24 and declaring 2 focal planes over 1.0 µm gives planes
        // keyed 0 and 500.
        DicomLayerMetaData planes = parse("volume.dump",
                "(0028,0008)", "(0028,0008) IS [24]\n(0048,0303) UL 2\n(0048,0003) FL 1.0");
        assertEquals(Set.of(0, 500), planes.getTilesData().keySet());
        assertEquals(tileKeys(0, 0), planes.getTilesData().get(500).keySet());
        // The second plane's frames follow the first plane's 12, so its first tile is frame 13.
        assertEquals(13, planes.getTilesData().get(500).get("1_1").getIndexInSequence());

        // A concatenation part that holds 6 frames, starting at frame offset 6, covers the second
        // half of the grid.
        DicomLayerMetaData part = parse("volume.dump", "(0028,0008)", "(0028,0008) IS [6]\n"
                + "(0020,9161) UI [1.2.826.0.1.3680043.10.1.9]\n(0020,0242) UI [1.2.826.0.1.3680043.10.1.8]\n"
                + "(0020,9162) US 2\n(0020,9228) UL 6");
        // The whole grid still counts 12 tiles, but this file holds 6, starting after the first
        // six at row 1, column 2.
        assertEquals(12, part.getNumberOfTiles());
        assertEquals(6, part.getTilesCountInCurrentFile());
        assertEquals(tileKeys(1, 2), part.getTilesData().get(0).keySet());
    }

    @Test
    public void tiledSparseTilesComeFromPerFrameGroups() throws Exception {
        Map<String, DicomTileMetaData> tiles = parse("sparse.dump").getTilesData().get(0);

        // TILED_SPARSE keys come from each frame's own position, so only the three listed tiles
        // exist.
        assertEquals(Set.of("1_1", "257_1", "1_257"), tiles.keySet());
        DicomTileMetaData own = tiles.get("257_1");
        assertEquals(2, own.getIndexInSequence());
        assertEquals(30.128, own.getXOffset(), 1e-9);
        assertEquals(1.5, own.getZOffset(), 1e-9);
        assertEquals(1, tiles.get("1_1").getIndexInSequence());
        // the third frame has neither its own offsets nor an index: shared offsets, item position
        DicomTileMetaData shared = tiles.get("1_257");
        assertEquals(3, shared.getIndexInSequence());
        assertEquals(30, shared.getXOffset(), 1e-9);
        assertEquals(40, shared.getYOffset(), 1e-9);
        assertEquals(0, shared.getZOffset(), 1e-9);

        // Without the (0040,072a) tag the sparse frames can't be placed, and parsing throws.
        assertThrows(MalformedDicomFileException.class, () -> parse("sparse.dump", "(0040,072a)", null));
    }

    @Test
    public void labelAndOverviewKeepOnlyIdentifiers() throws Exception {
        // A label is not tiled: its organization becomes NOT_APPLICABLE, its pixel and tile counts
        // stay 0 and its tile map is empty. Its identifiers, manufacturer and orientation are
        // still read.
        DicomLayerMetaData label = parse("label.dump");
        assertEquals(DimensionOrganizationType.NOT_APPLICABLE, label.getTileDimOrgType());
        assertEquals(DicomImageType.ImageFlavor.LABEL, label.getImageType().getImageFlavor());
        assertEquals("1.2.826.0.1.3680043.10.1.6", label.getSopInstanceUid());
        assertEquals("Example Scanners", label.getManufacturer());
        assertArrayEquals(new double[]{0, -1, 0, -1, 0, 0}, label.getImageOrientationSlide(), 0);
        assertEquals(0, label.getTotalPixelMatrixColumns());
        assertEquals(0, label.getNumberOfTiles());
        assertEquals(0, label.getTilesData().size());

        // Only the third Image Type value changes, and that alone turns the flavor into OVERVIEW.
        DicomLayerMetaData overview = parse("label.dump", "(0008,0008)", "(0008,0008) CS [ORIGINAL\\PRIMARY\\OVERVIEW]");
        assertEquals(DicomImageType.ImageFlavor.OVERVIEW, overview.getImageType().getImageFlavor());
        assertEquals(DimensionOrganizationType.NOT_APPLICABLE, overview.getTileDimOrgType());
    }

    @Test
    public void iccProfileIsKeptUnlessSrgbOrUnreadable() throws Exception {
        // A linear-RGB profile comes back byte for byte, and an sRGB profile is dropped as null.
        byte[] linear = ICC_Profile.getInstance(ColorSpace.CS_LINEAR_RGB).getData();
        assertArrayEquals(linear, parse("volume.dump", iccProfile(linear)).getIccProfile().getData());

        byte[] srgb = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
        assertNull(parse("volume.dump", iccProfile(srgb)).getIccProfile());

        // A profile two bytes short is read back at the full length of the original.
        ICC_Profile padded = parse("volume.dump", iccProfile(Arrays.copyOf(linear, linear.length - 2))).getIccProfile();
        assertNotNull(padded);
        assertEquals(linear.length, padded.getData().length);

        // Four bytes in the ICC Profile element can't form a profile, so the profile is null while
        // the tile grid still parses.
        DicomLayerMetaData unreadable = parse("volume.dump", "(0048,0106)", "(0028,2000) OB 00\\01\\02\\03");
        assertNull(unreadable.getIccProfile());
        assertEquals(12, unreadable.getNumberOfTiles());
    }

    @Test
    public void missingOrUnusableValuesFail() throws Exception {
        // A missing series UID fails with a message that names the absent field.
        File noSeries = dicom(folder.getRoot(), "noSeries", "volume.dump", "(0020,000e)", null);
        MalformedDicomFileException missing = assertThrows(MalformedDicomFileException.class,
                () -> parseLayerMetaData(noSeries));
        assertEquals("Required field can't be found: SeriesInstanceUID", missing.getMessage());

        // A non-numeric instance number is also reported as a malformed file.
        File badNumber = dicom(folder.getRoot(), "badNumber", "volume.dump", "(0020,0013)", "(0020,0013) IS [first]");
        assertThrows(MalformedDicomFileException.class, () -> parseLayerMetaData(badNumber));

        // fromDicomValue maps 3D to UNSUPPORTED, and the message shows that enum name, not the
        // file's own value.
        File volume3d = dicom(folder.getRoot(), "volume3d", "volume.dump", "(0020,9311)", "(0020,9311) CS [3D]");
        MalformedDicomFileException unsupported = assertThrows(MalformedDicomFileException.class,
                () -> parseLayerMetaData(volume3d));
        assertEquals("Unsupported Dimension Organization Type, provided value is UNSUPPORTED", unsupported.getMessage());
    }
}
