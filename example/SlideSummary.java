/*
 * Reads every layer file in a slide folder and prints one line per layer. The layer metadata comes
 * from each file's sidecar, or is parsed and saved when there is none. The layers go into a
 * TreeSet ordered by DicomLayerMetaData's own ordering, and the first VOLUME layer in that order
 * names the index file. The program then writes the dcmindex for the whole set, reads it back and
 * prints its data files and secondary images. Any IO or malformed-file error ends the run with
 * exit status 1.
 */
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.MalformedDicomFileException;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomImageType;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomLayerMetaData;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataFileHandler;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomMetaDataUtil;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomSecondaryImageMetaData;
import com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata.DicomVirtualImageMetaData;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Example of a caller: reads the layer files of one slide folder through their dcmmetadata
 * sidecars, writes the slide's dcmindex, reads it back and prints both. Run it with
 * example/run.sh.
 */
public class SlideSummary {

    public static void main(String[] args) {
        // BasicConfigurator sends log4j output to the console; raising the root level to WARN
        // keeps library info and debug lines out of the printed report.
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.WARN);
        // With no argument the working directory is summarized.
        File folder = new File(args.length > 0 ? args[0] : ".");
        try {
            summarize(folder);
        } catch (IOException | MalformedDicomFileException e) {
            // Both failure kinds end the same way, with a one-line message and a non-zero exit
            // status that scripts can test.
            System.err.println("Can't summarize " + folder + ": " + e.getMessage());
            System.exit(1);
        }
    }

    private static void summarize(File folder) throws IOException, MalformedDicomFileException {
        // listFiles returns null when the path is not a directory or can't be read, which is
        // turned into an IOException here.
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("not a folder");
        }
        // TreeSet keeps the first of two layers that compare as equal, so sorting the paths first
        // makes that choice the same on every run.
        Arrays.sort(files);
        SortedSet<DicomLayerMetaData> layers = new TreeSet<>();
        for (File file : files) {
            // an index written by an earlier run is part of the virtual image too, but no layer
            if (DicomMetaDataUtil.isVirtualImageFile(file) && !file.getName().endsWith(".dcmindex")) {
                // getOrCreateLayerMetaData reuses a usable .dcmmetadata sidecar or parses the file
                // and writes one, as the handler tests check.
                layers.add(DicomMetaDataFileHandler.getOrCreateLayerMetaData(file));
            }
        }
        // A folder without any VOLUME layer fails here, before anything is printed or written.
        DicomLayerMetaData largestVolume = layers.stream()
                .filter(layer -> layer.getImageType().getImageFlavor() == DicomImageType.ImageFlavor.VOLUME)
                .findFirst().orElseThrow(() -> new IOException("no WSI volume layer files in it"));

        for (DicomLayerMetaData layer : layers) {
            System.out.printf("%s: %s, %d x %d pixels, %d x %d tiles (%d), %s µm/pixel, %d focal plane(s)%n",
                    layer.getFile().getName(), layer.getImageType().getImageFlavor(),
                    layer.getTotalPixelMatrixColumns(), layer.getTotalPixelMatrixRows(),
                    layer.getTileWidth(), layer.getTileHeight(), layer.getNumberOfTiles(),
                    layer.getMicronsPerPixel(), layer.focalPlaneCount());
        }

        // writeIndex names the index after a series UID, and the file name on the next line is
        // rebuilt the same way from the chosen volume layer.
        DicomMetaDataFileHandler.writeIndex(folder, layers);
        File indexFile = new File(folder, DicomMetaDataUtil.indexFileName(largestVolume.getSeriesInstanceUid()));
        // Reading the index back shows what a later reader sees: stored file names are resolved
        // against the folder the index is read from.
        DicomVirtualImageMetaData index = DicomMetaDataFileHandler.readVirtualImageMetaData(indexFile).get();
        System.out.println("Index: " + index.getDcmIndexFile());
        System.out.println("Series: " + index.getSeriesInstanceUid());
        // Only volume layers of the index's series and frame of reference are listed as data
        // files; labels and overviews follow as secondary images.
        for (File dataFile : index.getDataFilePathList()) {
            System.out.println("Data file: " + dataFile.getName());
        }
        for (DicomSecondaryImageMetaData image : index.getSecondaryimages()) {
            System.out.println("Secondary image: " + image.getType() + " " + image.getFile().getName());
        }
    }
}
