/*
 * Builds maps from focal-plane key to tiles, each map keyed by the tile's "column_row" pixel
 * position, and fills a caller-supplied map that is cleared first. populateTiles reads each tile
 * from the per-frame functional groups of a DICOM dataset and stores all of them under key 0.
 * generateTiles computes tiles from a TileLayerInfo grid and stores one map per focal-plane
 * interval. Both use tileKey, so a second tile at the same position replaces the first.
 */
package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import support.Maybe;
import support.TileLayerInfo;

import com.quatetix.mscope.ems.imaging.virtual.type.dicom.MalformedDicomFileException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;

public class DicomTileMetaDataUtil {
    private static final Logger log = Logger.getLogger(DicomTileMetaDataUtil.class);

    protected static void populateTiles(DicomObject datasetObject,
                                        Map<Integer, Map<String, DicomTileMetaData>> tiles,
                                        Maybe<Double> xOffset, Maybe<Double> yOffset, Maybe<Double> zOffset)
            throws MalformedDicomFileException {
        // The check comes before tiles.clear(), so when the sequence is missing the caller's map
        // keeps its old contents.
        Maybe<DicomElement> perFrameFunctionalGroupsSequencePresent = DicomMetaDataUtil.findElement(datasetObject, Tag.PerFrameFunctionalGroupsSequence);
        if (!perFrameFunctionalGroupsSequencePresent.isPresent()) {
            throw new MalformedDicomFileException("Required field can't be found: " + "PerframeFunctionalGroupsSequence");
        }

        DicomElement perFrameFunctionalGroupsSequence = perFrameFunctionalGroupsSequencePresent.get();
        tiles.clear();
        DicomObject perFrameGroup;
        int perFrameItemsNum = perFrameFunctionalGroupsSequence.countItems();
        Map<String, DicomTileMetaData> tileMap = new HashMap<String, DicomTileMetaData>();
        // Fallback 1-based index, bumped on every item, so it always equals itemIndex + 1 and is
        // used only when DimensionIndexValues is absent.
        int defaultIndexInSequence = 1;
        for (int itemIndex = 0; itemIndex < perFrameItemsNum; itemIndex++) {
            int indexInSequence = defaultIndexInSequence;
            perFrameGroup = perFrameFunctionalGroupsSequence.getDicomObject(itemIndex);
            Maybe<String> indexInSequencePresent = DicomMetaDataUtil.getStringFrom(datasetObject,
                    perFrameGroup,
                    Tag.FrameContentSequence, Tag.DimensionIndexValues);
            if (indexInSequencePresent.isPresent()) {
                // NumberUtils.toInt returns 0 for text that does not parse as an int, so a
                // non-numeric value gives index 0 rather than the fallback.
                indexInSequence = NumberUtils.toInt(indexInSequencePresent.get());
            } else {
                log.debug("DimensionIndexValues tag not found, calculating tiles index manually");
            }

            Maybe<Double> xOffsetPresent = DicomMetaDataUtil.getDoubleValue(perFrameGroup, Tag.PlanePositionSlideSequence, Tag.XOffsetInSlideCoordinateSystem);
            Maybe<Double> yOffsetPresent = DicomMetaDataUtil.getDoubleValue(perFrameGroup, Tag.PlanePositionSlideSequence, Tag.YOffsetInSlideCoordinateSystem);
            Maybe<Double> zOffsetPresent = DicomMetaDataUtil.getDoubleValue(perFrameGroup, Tag.PlanePositionSlideSequence, Tag.ZOffsetInSlideCoordinateSystem);

            // A per-frame offset takes precedence; only when the frame lacks it is the caller's
            // default handed to requireValue, along with the tag name.
            double requiredXOffset = DicomMetaDataUtil.requireValue(xOffsetPresent.isPresent() ? xOffsetPresent : xOffset, "XOffsetInSlideCoordinateSystem");
            double requiredYOffset = DicomMetaDataUtil.requireValue(yOffsetPresent.isPresent() ? yOffsetPresent : yOffset, "YOffsetInSlideCoordinateSystem");
            double requiredZOffset = DicomMetaDataUtil.requireValue(zOffsetPresent.isPresent() ? zOffsetPresent : zOffset, "ZOffsetInSlideCoordinateSystem");

            String matrixCols = DicomMetaDataUtil.requireValue(DicomMetaDataUtil.getStringFrom(datasetObject, perFrameGroup, Tag.PlanePositionSlideSequence, Tag.ColumnPositionInTotalImagePixelMatrix), "ColumnPositionInTotal");
            String matrixRows = DicomMetaDataUtil.requireValue(DicomMetaDataUtil.getStringFrom(datasetObject, perFrameGroup, Tag.PlanePositionSlideSequence, Tag.RowPositionInTotalImagePixelMatrix), "RowPositionInTotalImagePixelMatrix");

            DicomTileMetaData tile = new DicomTileMetaData();
            tile.setIndexInSequence(indexInSequence);
            tile.setXOffset(requiredXOffset);
            tile.setYOffset(requiredYOffset);
            tile.setZOffset(requiredZOffset);
            tile.setColumnPositionInTotalImagePixelMatrix(NumberUtils.toInt(matrixCols));
            tile.setRowPositionInTotalImagePixelMatrix(NumberUtils.toInt(matrixRows));
            // Frames that share a column and row position collapse into one entry, and the later
            // frame wins.
            tileMap.put(tileKey(tile.getColumnPositionInTotalImagePixelMatrix(), tile.getRowPositionInTotalImagePixelMatrix()), tile);
            defaultIndexInSequence++;
        }
        // Every frame lands under key 0, whatever its Z offset.
        tiles.put(0, tileMap);
    }

    protected static void generateTiles(final TileLayerInfo layerData, final Map<Integer, Map<String, DicomTileMetaData>> tiles) throws MalformedDicomFileException {
        // Without intervals there is a single level keyed 0, so getFocalPlaneCount must then be 1.
        // The length check also keeps zLevels[zIndex] in bounds further down.
        int[] zLevels = layerData.hasFocalPlaneIntervals() ? layerData.getFocalPlaneIntervals() : new int[]{0};
        if (zLevels.length != layerData.getFocalPlaneCount()) {
            throw new MalformedDicomFileException("Mismatch between focal plane intervals and available focal planes! [" + zLevels.length + "," + layerData.getFocalPlaneCount() + "]");
        }
        tiles.clear();
        // running position over all focal planes; only positions in [firstTileIndex, lastTileIndex) produce tiles
        int tileCounter = 0;

        int firstTileIndex = layerData.getFirstTileIndex();
        // The end is exclusive: with firstTileIndex 4 and tileCount 3, only counter values 4, 5
        // and 6 produce tiles.
        int lastTileIndex = layerData.getFirstTileIndex() + layerData.getTileCount();
        for (int zIndex = 0; zIndex < layerData.getFocalPlaneCount(); ++zIndex) {
            Map<String, DicomTileMetaData> tileMap = new HashMap<String, DicomTileMetaData>();

            int totalItemsCount = 0;
            for (int rows = 0; rows < layerData.getTileRows(); ++rows) {
                for (int cols = 0; cols < layerData.getTileColumns(); ++cols) {
                    // The index is 1-based, row-major within a plane and offset by whole planes.
                    // With 3 columns and 6 tiles per layer, row 1, column 2 on plane 1 gives 1*3 +
                    // 2 + 1 + 6 = 12.
                    int indexInSequence = rows * layerData.getTileColumns() + cols + 1 + zIndex * layerData.getTilesPerLayer();
                    if (tileCounter >= firstTileIndex && tileCounter < lastTileIndex) {
                        DicomTileMetaData tile = new DicomTileMetaData();
                        tile.setIndexInSequence(indexInSequence);
                        tile.setXOffset(layerData.getXOffset());
                        tile.setYOffset(layerData.getYOffset());
                        tile.setZOffset(layerData.getZOffset());
                        // Pixel positions are 1-based: with a tile width of 256, column 2 starts
                        // at 2*256 + 1 = 513.
                        tile.setColumnPositionInTotalImagePixelMatrix(cols * layerData.getTileWidth() + 1);
                        tile.setRowPositionInTotalImagePixelMatrix(rows * layerData.getTileHeight() + 1);
                        if (log.isDebugEnabled()) {
                            log.debug("Generating tiles: sequence[" + tile.getIndexInSequence() + "]; MatrixColumns["
                                    + tile.getColumnPositionInTotalImagePixelMatrix() + "]; MatrixRows["
                                    + tile.getRowPositionInTotalImagePixelMatrix() + "]; ZLevel [" + zIndex + "]");
                        }
                        tileMap.put(tileKey(tile.getColumnPositionInTotalImagePixelMatrix(), tile.getRowPositionInTotalImagePixelMatrix()), tile);
                        ++totalItemsCount;
                        // Exceeding the per-layer total is only logged, and the tile has already
                        // been stored.
                        if (totalItemsCount > layerData.getTilesPerLayer()) {
                            log.error("Total tiles exceeded, counter is " + totalItemsCount + " and layer total tiles is " + layerData.getTilesPerLayer());
                        }
                    }
                    // Counts every grid cell on every plane, including skipped cells, so the tile
                    // window spans focal planes.
                    ++tileCounter;
                }
            }

            // A plane with no tiles inside the window still gets an empty map.
            tiles.put(zLevels[zIndex], tileMap);
        }
    }

    /**
     * Column 513 and row 257 give "513_257".
     */
    private static String tileKey(int matrixColumns, int matrixRows) {
        return matrixColumns + "_" + matrixRows;
    }
}
