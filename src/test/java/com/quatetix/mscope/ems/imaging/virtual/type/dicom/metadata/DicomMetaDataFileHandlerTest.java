/*
 * Covers the handler's file round trips in a temporary folder. Layer sidecars are written on first
 * use, reused after that, and regenerated when stale, null or empty; read in bulk, they come
 * largest first. The dcmindex files are checked to group the layers of one series with their label
 * and overview. Sidecars and indexes are edited as text between calls to show which source a value
 * came from.
 */
package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataFileHandler.getOrCreateLayerMetaData;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataFileHandler.parseLayerMetaData;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataFileHandler.readAllLayerMetaData;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataFileHandler.readLayerMetaData;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataFileHandler.readVirtualImageMetaData;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataFileHandler.writeIndex;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomTestFiles.dicom;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomTestFiles.iccProfile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quatetix.mscope.common.media.SubImageType;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 2 to 5: layer sidecars, and the index of a virtual image.
 */
public class DicomMetaDataFileHandlerTest {

    /**
     * Series UID of volume.dump; the index file name is derived from it.
     */
    private static final String SERIES = "1.2.826.0.1.3680043.10.1.2";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Plain text replacement of every match; if from does not occur, the file is rewritten
     * unchanged.
     */
    private static void edit(File file, String from, String to) throws IOException {
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace(from, to));
    }

    /**
     * The profile is compared by its bytes elsewhere, so the regex removes its text up to the next
     * comma and the rest of toString is compared field by field.
     */
    private static String withoutIccProfile(DicomLayerMetaData layer) {
        return layer.toString().replaceAll("iccProfile=[^,]*", "");
    }

    @Test
    public void sidecarIsWrittenThenReused() throws Exception {
        String[] icc = iccProfile(ICC_Profile.getInstance(ColorSpace.CS_LINEAR_RGB).getData());
        // The icc pair sets a profile, and the frame-count edit also adds a pixel data provider
        // URL element.
        File dicomFile = dicom(folder.getRoot(), "layer", "volume.dump", icc[0], icc[1],
                "(0028,0008)", "(0028,0008) IS [12]\n(0028,7fe0) UR [https://pixels.example/layer]");
        File sidecar = new File(folder.getRoot(), "layer.dcmmetadata");

        // The first call finds no sidecar, so it parses the DICOM file and writes
        // layer.dcmmetadata beside it.
        DicomLayerMetaData created = getOrCreateLayerMetaData(dicomFile);
        assertTrue(sidecar.exists());
        assertTrue(created.hasPixelDataProviderUrl());

        // Editing only the sidecar shows that the second call reads it instead of parsing the
        // DICOM file again.
        edit(sidecar, "Mikroskopbau Jörg", "From the sidecar");
        DicomLayerMetaData reused = getOrCreateLayerMetaData(dicomFile);
        assertEquals("From the sidecar", reused.getManufacturer());
        // The stored file references come back resolved to the DICOM file and to the sidecar it
        // was read from.
        assertEquals(dicomFile, reused.getFile());
        assertEquals(sidecar, reused.getMetaDataFile());
        assertArrayEquals(created.getIccProfile().getData(), reused.getIccProfile().getData());
        // With the edit undone, the two layers match in every toString field except the profile.
        reused.setManufacturer(created.getManufacturer());
        assertEquals(withoutIccProfile(created), withoutIccProfile(reused));
    }

    @Test
    public void staleOrEmptySidecarIsRegenerated() throws Exception {
        File dicomFile = dicom(folder.getRoot(), "layer", "volume.dump");
        File sidecar = getOrCreateLayerMetaData(dicomFile).getMetaDataFile();

        // A lower stored version makes the sidecar stale; the manufacturer edit shows the next
        // call parses the DICOM file again and writes version 3.
        edit(sidecar, "\"dcmMetadataVersion\" : 3", "\"dcmMetadataVersion\" : 2");
        edit(sidecar, "Mikroskopbau Jörg", "Stale");
        assertEquals("Mikroskopbau Jörg", getOrCreateLayerMetaData(dicomFile).getManufacturer());
        assertEquals(3, readLayerMetaData(sidecar).get().getDcmMetadataVersion());

        // A sidecar holding JSON null, or an empty one below, is also regenerated, so a layer can
        // be read from it afterwards.
        Files.writeString(sidecar.toPath(), "null");
        assertEquals("Mikroskopbau Jörg", getOrCreateLayerMetaData(dicomFile).getManufacturer());
        assertTrue(readLayerMetaData(sidecar).isPresent());

        Files.writeString(sidecar.toPath(), "");
        assertEquals("Mikroskopbau Jörg", getOrCreateLayerMetaData(dicomFile).getManufacturer());
        assertTrue(readLayerMetaData(sidecar).isPresent());

        // The filter copies only files, so the new subfolder is not copied into itself. Read from
        // the copy, the layer points at the copied layer.dcm, showing that paths are resolved
        // against the sidecar's folder.
        File moved = folder.newFolder("moved");
        FileUtils.copyDirectory(folder.getRoot(), moved, file -> file.isFile());
        assertEquals(new File(moved, "layer.dcm"), readLayerMetaData(new File(moved, "layer.dcmmetadata")).get().getFile());
    }

    @Test
    public void sidecarsAreReadLargestFirst() throws Exception {
        SortedSet<File> sidecars = new TreeSet<>();
        for (String dump : List.of("label.dump", "sparse.dump", "volume.dump")) {
            sidecars.add(getOrCreateLayerMetaData(dicom(folder.getRoot(), dump.replace(".dump", ""), dump)).getMetaDataFile());
        }
        // A copy of the volume with another SOP instance UID gives two volumes of the same size in
        // the set.
        sidecars.add(getOrCreateLayerMetaData(dicom(folder.getRoot(), "copy", "volume.dump",
                "(0008,0018)", "(0008,0018) UI [1.2.826.0.1.3680043.10.1.7]")).getMetaDataFile());

        List<String> names = readAllLayerMetaData(sidecars).stream()
                .map(layer -> layer.getFile().getName()).collect(Collectors.toList());
        // The two volumes may come in either order, and the sparse layer comes before the label.
        assertEquals(Set.of("volume.dcm", "copy.dcm"), Set.copyOf(names.subList(0, 2)));
        assertEquals(List.of("sparse.dcm", "label.dcm"), names.subList(2, names.size()));

        File notJson = folder.newFile("broken.dcmmetadata");
        Files.writeString(notJson.toPath(), "not json");
        // JSON that can't be parsed throws an IOException whose message names the file's absolute
        // path.
        IOException error = assertThrows(IOException.class, () -> readLayerMetaData(notJson));
        assertTrue(error.getMessage().contains(notJson.getAbsolutePath()));
    }

    /**
     * Creates name.dcm from the dump and returns the metadata that getOrCreateLayerMetaData gives
     * for it.
     */
    private DicomLayerMetaData layer(String name, String dump, String... edits) throws Exception {
        return getOrCreateLayerMetaData(dicom(folder.getRoot(), name, dump, edits));
    }

    private File file(String name) {
        return new File(folder.getRoot(), name);
    }

    /**
     * Edit pairs that replace the total pixel matrix columns and rows, giving a smaller layer of
     * the same series.
     */
    private static String[] matrix(int columns, int rows) {
        return new String[]{"(0048,0006)", "(0048,0006) UL " + columns, "(0048,0007)", "(0048,0007) UL " + rows};
    }

    /**
     * Returns a new array two entries longer, with the tag and line appended; the input array is
     * not changed.
     */
    private static String[] with(String[] edits, String tag, String line) {
        String[] all = Arrays.copyOf(edits, edits.length + 2);
        all[edits.length] = tag;
        all[edits.length + 1] = line;
        return all;
    }

    @Test
    public void indexGroupsTheLayersOfOneSlide() throws Exception {
        // A and B are volumes of the series at two sizes, C has another series UID, D has another
        // frame of reference, L is a label and O an overview.
        SortedSet<DicomLayerMetaData> layers = new TreeSet<>(List.of(
                layer("A", "volume.dump"),
                layer("B", "volume.dump", matrix(500, 350)),
                layer("C", "volume.dump", with(matrix(250, 175), "(0020,000e)", "(0020,000e) UI [1.2.826.0.1.3680043.10.1.12]")),
                layer("D", "volume.dump", with(matrix(250, 175), "(0020,0052)", "(0020,0052) UI [1.2.826.0.1.3680043.10.1.14]")),
                layer("L", "label.dump"),
                layer("O", "label.dump", "(0008,0008)", "(0008,0008) CS [ORIGINAL\\PRIMARY\\OVERVIEW]")));
        writeIndex(folder.getRoot(), layers);

        File indexFile = file(DicomMetaDataUtil.indexFileName(SERIES));
        DicomVirtualImageMetaData index = readVirtualImageMetaData(indexFile).get();
        assertEquals(SERIES, index.getName());
        assertEquals(SERIES, index.getSeriesInstanceUid());
        assertEquals("1.2.826.0.1.3680043.10.1.3", index.getFrameOfReference());
        // Only A and B become data files; C and D differ from A in series or frame of reference
        // and are left out.
        assertEquals(Set.of(file("A.dcm"), file("B.dcm")), index.getDataFilePathList());
        assertEquals(Set.of(file("A.dcmmetadata"), file("B.dcmmetadata")), index.getMetadataFilePathList());
        // The label maps to LABEL and the overview to MACRO; the order is not asserted, so the
        // test compares sets.
        assertEquals(Set.of(SubImageType.LABEL + " " + file("L.dcm"), SubImageType.MACRO + " " + file("O.dcm")),
                index.getSecondaryimages().stream().map(image -> image.getType() + " " + image.getFile())
                        .collect(Collectors.toSet()));
        assertEquals(indexFile, index.getDcmIndexFile());
        assertEquals(folder.getRoot().getAbsolutePath(), index.getDirectoryPath());

        // Writing again with only the first layer replaces the index as a whole, with no merge of
        // the earlier entries.
        writeIndex(folder.getRoot(), layers.first());
        DicomVirtualImageMetaData rewritten = readVirtualImageMetaData(indexFile).get();
        assertEquals(Set.of(file("A.dcm")), rewritten.getDataFilePathList());
        assertEquals(0, rewritten.getSecondaryimages().size());
    }

    @Test
    public void firstAcceptedLayerFixesTheSeries() throws Exception {
        String otherSeries = "1.2.826.0.1.3680043.10.1.12";
        // X has the larger matrix but a different SOP class UID and series; A is the first layer
        // accepted and fixes the series, so no index is written under X's series.
        SortedSet<DicomLayerMetaData> layers = new TreeSet<>(List.of(
                layer("X", "volume.dump", with(with(matrix(2000, 1400), "(0008,0016)", "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.2]"),
                        "(0020,000e)", "(0020,000e) UI [" + otherSeries + "]")),
                layer("A", "volume.dump")));
        writeIndex(folder.getRoot(), layers);

        assertFalse(file(DicomMetaDataUtil.indexFileName(otherSeries)).exists());
        DicomVirtualImageMetaData index = readVirtualImageMetaData(file(DicomMetaDataUtil.indexFileName(SERIES))).get();
        assertEquals(Set.of(file("A.dcm")), index.getDataFilePathList());
    }

    @Test
    public void olderIndexIsRewrittenAsVersion3() throws Exception {
        writeIndex(folder.getRoot(), layer("A", "volume.dump"));
        File indexFile = file(DicomMetaDataUtil.indexFileName(SERIES));
        // Lowering the stored dcmIndexVersion to 2 shows that reading an older index upgrades it,
        // both in the result and in the file on disk.
        edit(indexFile, "\"dcmIndexVersion\" : 3", "\"dcmIndexVersion\" : 2");

        assertEquals(3, readVirtualImageMetaData(indexFile).get().getDcmIndexVersion());
        assertTrue(Files.readString(indexFile.toPath()).contains("\"dcmIndexVersion\" : 3"));

        // JSON null reads as absent, while a truncated object throws an IOException naming the
        // file.
        Files.writeString(indexFile.toPath(), "null");
        assertFalse(readVirtualImageMetaData(indexFile).isPresent());
        Files.writeString(indexFile.toPath(), "{");
        IOException error = assertThrows(IOException.class, () -> readVirtualImageMetaData(indexFile));
        assertTrue(error.getMessage().contains(indexFile.getAbsolutePath()));
    }
}
