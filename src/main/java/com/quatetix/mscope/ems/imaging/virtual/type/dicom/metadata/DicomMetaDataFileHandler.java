/*
 * Reads and writes the JSON sidecar files that hold DICOM layer metadata and the index files that
 * hold virtual-image metadata. All of them go through one shared Jackson mapper, which has custom
 * serializers for ICC color spaces, ICC profiles and File. Each reader gets the parent directory
 * of the file it reads as the injectable value "dicom.file.directory". getOrCreateLayerMetaData
 * reuses a sidecar only if it is readable and its version is at least 3; otherwise it parses the
 * DICOM file and writes a new sidecar. readVirtualImageMetaData rewrites an index whose version is
 * below 3. writeIndex builds an index from a sorted set of layers and writes it the same way
 * sidecars are written.
 */
package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import support.Maybe;
import support.FileDeserializer;
import support.FileSerializer;
import support.IccColorSpaceDeserializer;
import support.IccColorSpaceSerializer;
import support.IccProfileDeserializer;
import support.IccProfileSerializer;

import com.quatetix.mscope.ems.imaging.virtual.type.dicom.MalformedDicomFileException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * Handles writing and retrieval of DICOM Meta Data files.
 */
public class DicomMetaDataFileHandler {

    private static final Logger logger = Logger.getLogger(DicomMetaDataFileHandler.class);
    /**
     * One mapper is built once when the class loads and is shared by every reader and writer
     * created below, so its configuration must not change after startup.
     */
    private static final ObjectMapper mapper = createMapper();

    private static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so a sidecar with fields this code does not know
        // still loads instead of failing.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);

        // The version only labels the module and has no effect on what is read or written.
        SimpleModule module = new SimpleModule("DicomCustomModule", new Version(1, 0, 0, null, null, null));
        module.addDeserializer(ICC_ColorSpace.class, new IccColorSpaceDeserializer());
        module.addSerializer(ICC_ColorSpace.class, new IccColorSpaceSerializer());
        module.addDeserializer(ICC_Profile.class, new IccProfileDeserializer());
        module.addSerializer(ICC_Profile.class, new IccProfileSerializer());
        // File values are handled by these custom classes, both when written and when read back.
        module.addDeserializer(File.class, new FileDeserializer());
        module.addSerializer(File.class, new FileSerializer());

        mapper.registerModule(module);
        return mapper;
    }

    /**
     * A new pretty-printing writer is made for each write; writers are cheap, immutable views of
     * the shared mapper.
     */
    private static ObjectWriter createWriter() {
        return mapper.writerWithDefaultPrettyPrinter();
    }

    /**
     * The target path comes from the object itself (getMetaDataFile). If deleting an existing file
     * fails, the code only logs a warning. Files.newOutputStream with no options creates or
     * truncates the file, so it is overwritten either way. A failure inside writeValue propagates
     * after the stream is closed.
     */
    private static File writeMetaData(DicomMetaData metaData) throws IOException {
        File file = metaData.getMetaDataFile();
        if (file.exists() && !file.delete()) {
            logger.warn("Could not delete stale metadata file: " + file);
        }
        try (OutputStream stream = Files.newOutputStream(file.toPath())) {
            createWriter().writeValue(stream, metaData);
        }
        return file;
    }

    /**
     * Files are read in the set's order, and files that deserialize to nothing are skipped. An
     * IOException from any one file aborts the whole call. The TreeSet uses the natural ordering
     * of DicomLayerMetaData, so two layers that compare equal end up as one entry.
     */
    public static SortedSet<DicomLayerMetaData> readAllLayerMetaData(SortedSet<File> files)
            throws IOException {
        SortedSet<DicomLayerMetaData> layersMetaData = new TreeSet<>();
        for (File currentFile : files) {
            Maybe<DicomLayerMetaData> optionalLayerMetaData = readLayerMetaData(currentFile);
            if (optionalLayerMetaData.isPresent()) {
                layersMetaData.add(optionalLayerMetaData.get());
            }
        }
        return layersMetaData;
    }

    /**
     * A non-null result is tied to the file it was read from, so a later writeMetaData goes back
     * to the same path. Jackson parse errors become an IOException that carries only the message;
     * other IOExceptions pass through unchanged.
     */
    public static Maybe<DicomLayerMetaData> readLayerMetaData(File file) throws IOException {
        try {
            DicomLayerMetaData layerMetaData =
                    createReader(DicomLayerMetaData.class, file.getParentFile()).readValue(file);
            if (layerMetaData != null) {
                layerMetaData.setMetaDataFile(file);
            }
            return Maybe.ofNullable(layerMetaData);
        } catch (JsonProcessingException e) {
            throw new IOException("Error while reading Meta Data from file " + file
                    .getAbsolutePath() + " : Invalid file format. " + e.getMessage());
        }
    }

    /**
     * Each call makes its own immutable reader that carries the directory, so this injection never
     * touches the shared mapper.
     */
    private static <T> ObjectReader createReader(Class<T> type, File directory) {
        InjectableValues.Std injectableValues = new InjectableValues.Std().addValue("dicom.file.directory", directory);
        return mapper.readerFor(type).with(injectableValues);
    }

    public static Maybe<DicomVirtualImageMetaData> readVirtualImageMetaData(File file)
            throws IOException {
        File directory = file.getParentFile();
        try {
            DicomVirtualImageMetaData metaData = createReader(DicomVirtualImageMetaData.class, directory)
                    .readValue(file);
            if (null == metaData) {
                return Maybe.empty();
            }
            // The directory path is set after deserialization, from the absolute parent path of
            // the file that was read.
            metaData.setDirectoryPath(directory.getAbsolutePath());
            /* An index with an older version stamp is rewritten with the current one. */
            if (metaData.getDcmIndexVersion() < 3) {
                logger.debug("Stale dcmindex (version " + metaData.getDcmIndexVersion() + ") for "
                        + file.getName() + ", regenerating.");
                metaData.setDcmIndexVersion(3);
                writeVirtualImageMetaData(metaData);
            }
            return Maybe.of(metaData);
        } catch (JsonProcessingException e) {
            throw new IOException("Error while reading master index from file " + file
                    .getAbsolutePath() + " : Invalid file format. " + e.getMessage());
        }
    }

    public static File writeVirtualImageMetaData(DicomVirtualImageMetaData metaData)
            throws IOException {
        return writeMetaData(metaData);
    }

    /**
     * The sidecar path is the DICOM path with its extension replaced, for example
     * "slide/layer1.dcm" becomes "slide/layer1.dcmmetadata". A missing, empty, unreadable or
     * stale sidecar leads to parsing the DICOM file and writing a new sidecar.
     */
    public static DicomLayerMetaData getOrCreateLayerMetaData(File dicomFile)
            throws IOException, MalformedDicomFileException {
        File file = siblingWithExtension(dicomFile, "dcmmetadata");
        if (file.exists()) {
            /* An existing dcmmetadata sidecar is only reused if it is readable and its version
               is current; otherwise it is regenerated from the DICOM file below. */
            Maybe<DicomLayerMetaData> existing;
            // Any IOException here, including malformed JSON wrapped by readLayerMetaData, is
            // treated like a missing sidecar, so the code regenerates instead of failing.
            try {
                existing = readLayerMetaData(file);
            } catch (IOException e) {
                existing = Maybe.empty();
            }
            if (existing.isPresent()) {
                DicomLayerMetaData layerMetaData = existing.get();
                // This is the same threshold 3 that readVirtualImageMetaData uses for index files.
                if (layerMetaData.getDcmMetadataVersion() >= 3) {
                    return layerMetaData;
                }
                logger.debug("Stale dcmmetadata (version " + layerMetaData.getDcmMetadataVersion()
                        + ") for " + dicomFile.getName() + ", regenerating.");
            } else {
                logger.warn("Failed to read existing dcmmetadata for " + dicomFile.getName() + ", regenerating.");
            }
        }
        // Reached when there is no sidecar, or it is unreadable, empty or stale. A
        // MalformedDicomFileException from parsing propagates to the caller.
        return generateLayerMetaData(dicomFile);
    }

    /**
     * Convenience overload that writes an index holding a single layer.
     */
    public static void writeIndex(File indexFile, DicomLayerMetaData layerMetaData)
            throws IOException {
        SortedSet<DicomLayerMetaData> layersMetaData = new TreeSet<>();
        layersMetaData.add(layerMetaData);
        writeIndex(indexFile, layersMetaData);
    }

    public static void writeIndex(File indexFile, SortedSet<DicomLayerMetaData> layersMetaData)
            throws IOException {
        // A fresh index object is built for indexFile. The layers are added in the set's sort
        // order, and any existing file at that path is replaced.
        DicomVirtualImageMetaData indexMetaData = new DicomVirtualImageMetaData(indexFile);
        for (DicomLayerMetaData metaData : layersMetaData) {
            indexMetaData.addLayer(metaData);
        }
        logger.debug("Writing dcmindex file in " + indexMetaData.getMetaDataFile());
        writeVirtualImageMetaData(indexMetaData);
    }

    /**
     * Parses the DICOM file through the DicomLayerMetaData constructor and writes nothing to disk.
     */
    public static DicomLayerMetaData parseLayerMetaData(File dicomFile)
            throws IOException, MalformedDicomFileException {
        return new DicomLayerMetaData(dicomFile);
    }

    private static DicomLayerMetaData generateLayerMetaData(File dicomFile)
            throws IOException, MalformedDicomFileException {
        // Parsing comes before writing, so a malformed DICOM file throws before any sidecar is
        // created or changed.
        DicomLayerMetaData dicomLayerMetaData = parseLayerMetaData(dicomFile);
        logger.debug("Writing dcm metadata file named " + dicomFile.getAbsolutePath());
        writeMetaData(dicomLayerMetaData);
        return dicomLayerMetaData;
    }

    /**
     * Because the path is made absolute first, the result is always absolute. removeExtension
     * strips only the last extension of the name, so "/data/a.b.dcm" with "dcmmetadata" becomes
     * "/data/a.b.dcmmetadata". A name without an extension just gets the new one appended.
     */
    public static File siblingWithExtension(File file, String extension) {
        String nameWithNewExtension =
                FilenameUtils.removeExtension(file.getAbsolutePath()) + "." + extension;
        return new File(nameWithNewExtension);
    }
}
