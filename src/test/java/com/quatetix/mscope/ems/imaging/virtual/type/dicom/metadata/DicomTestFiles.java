package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes DICOM test files with dcmtk's dump2dcm from the dumps in src/test/resources.
 */
final class DicomTestFiles {

    private DicomTestFiles() {
    }

    /**
     * Each edit is a pair: the tag that starts a line, as "(0020,000e)", and the lines that take
     * its place, or null to remove it. Only the first line of that tag is edited.
     */
    static File dicom(File folder, String name, String dump, String... edits) throws Exception {
        String text;
        try (InputStream stream = DicomTestFiles.class.getResourceAsStream("/" + dump)) {
            text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Edits come in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < edits.length; i += 2) {
            // Multiline mode anchors at each line, and leading blanks let nested lines match.
            // Quoting keeps parentheses, backslashes and $ literal. A null edit leaves a blank
            // line.
            text = text.replaceFirst("(?m)^\\s*" + Pattern.quote(edits[i]) + ".*$",
                    edits[i + 1] == null ? "" : Matcher.quoteReplacement(edits[i + 1]));
        }
        File dumpFile = File.createTempFile("layer", ".dump");
        Files.writeString(dumpFile.toPath(), text);
        File dicomFile = new File(folder, name + ".dcm");
        // dump2dcm must be on the PATH, and its errors reach the test output.
        Process dump2dcm = new ProcessBuilder("dump2dcm", "-ll", "error", dumpFile.getPath(), dicomFile.getPath())
                .inheritIO().start();
        // A non-zero exit fails the test, naming the file.
        assertEquals("dump2dcm " + name, 0, dump2dcm.waitFor());
        Files.delete(dumpFile.toPath());
        return dicomFile;
    }

    /**
     * Lines that put the profile bytes into the Optical Path Sequence, as the edit of its
     * Optical Path Identifier (0048,0106).
     */
    static String[] iccProfile(byte[] profile) throws IOException {
        File profileFile = File.createTempFile("profile", ".icc");
        // The profile must outlive this method, since dump2dcm reads it only when dicom runs.
        profileFile.deleteOnExit();
        Files.write(profileFile.toPath(), profile);
        // dump2dcm reads the value after '=' from that file.
        return new String[]{"(0048,0106)", "(0048,0106) SH [1]\n(0028,2000) OB =" + profileFile.getPath()};
    }
}
