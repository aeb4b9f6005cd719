/*
 * Tests how DicomMetaDataUtil tells whole-slide image files apart, lists a file's attributes by
 * name and names an index file by the SHA-1 of a string. Each test builds its DICOM files in a
 * fresh temporary folder with dicom(), which runs dump2dcm on a resource dump after any line
 * edits.
 */
package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataUtil.isVirtualImageFile;
import static com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomTestFiles.dicom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quatetix.mscope.common.util.NameValuePair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 6 to 8: telling WSI files apart, listing a file's attributes, naming an index.
 */
public class DicomMetaDataUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void wsiFilesAreToldApart() throws Exception {
        assertTrue(isVirtualImageFile(dicom(folder.getRoot(), "layer", "volume.dump")));
        // The edit swaps the Media Storage SOP Class UID line for another class UID, so the same
        // dump stops counting as a slide.
        assertFalse(isVirtualImageFile(dicom(folder.getRoot(), "ct", "volume.dump",
                "(0002,0002)", "(0002,0002) UI [1.2.840.10008.5.1.4.1.1.2]")));
        // The renamed file checks that the ".dcm" extension is matched regardless of case.
        File upperCase = new File(folder.getRoot(), "LAYER.DCM");
        assertTrue(dicom(folder.getRoot(), "upper", "volume.dump").renameTo(upperCase));
        assertTrue(isVirtualImageFile(upperCase));
    }

    @Test
    public void onlyDcmFilesAreOpened() throws Exception {
        // neither file exists, so neither is opened
        assertTrue(isVirtualImageFile(new File(folder.getRoot(), "slide.dcmindex")));
        assertFalse(isVirtualImageFile(new File(folder.getRoot(), "slide.txt")));

        File notDicom = folder.newFile("text.dcm");
        Files.writeString(notDicom.toPath(), "not a DICOM file");
        // A ".dcm" file that GDCM cannot read raises IOException rather than returning false.
        assertThrows(IOException.class, () -> isVirtualImageFile(notDicom));
    }

    @Test
    public void attributesAreListedByName() throws Exception {
        Map<String, String> pairs = new HashMap<>();
        // Pairs are keyed by name, so a later pair with a repeated name replaces the earlier one.
        for (NameValuePair pair : DicomMetaDataUtil.readNameValuePairs(dicom(folder.getRoot(), "layer", "volume.dump"))) {
            pairs.put(pair.getName(), pair.getValue());
        }
        assertEquals("Mikroskopbau Jörg", pairs.get("Manufacturer"));
        // Multi-valued text keeps its backslash separators.
        assertEquals("0.00025\\0.00025", pairs.get("Pixel Spacing"));
        // A private tag has no dictionary name and is keyed by its "(gggg,eeee)" form.
        assertEquals("private value", pairs.get("(0009,1001)"));
        assertEquals("1000", pairs.get("Total Pixel Matrix Columns"));
        assertEquals("256", pairs.get("Rows"));
        assertEquals("1.2.840.10008.5.1.4.1.1.77.1.6", pairs.get("Media Storage SOP Class UID"));
        // Pixel data is left out of the listing.
        assertFalse(pairs.containsKey("Pixel Data"));
    }

    @Test
    public void indexIsNamedBySha1() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DicomMetaDataUtil.sha1Hex("abc"));
        // The index name is the lowercase hex digest followed by ".dcmindex".
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d.dcmindex", DicomMetaDataUtil.indexFileName("abc"));
    }
}
