/*
 * Computes a layer's tile grid once, at construction, and serves it through the TileLayerInfo
 * getters together with the offsets and focal-plane spacing. The column and row counts round up,
 * so partial edge tiles count as whole tiles. Tiles per layer depends only on the grid, not on how
 * many tiles this one file holds.
 */
package support;

import com.quatetix.mscope.common.MathUtil;

/**
 * The layer values DicomLayerMetaData hands to the tile generator.
 */
public class TileGeneratorParams implements TileLayerInfo {

    private final int tileCount;
    private final int tileWidth;
    private final int tileHeight;
    private final int tileColumns;
    private final int tileRows;
    private final int focalPlanes;
    /**
     * Depth in µm, kept as a float and turned into nanometres when the intervals are built.
     */
    private final float imagedVolumeDepth;
    private final double xOffset;
    private final double yOffset;
    private final double zOffset;
    private final int firstTileIndex;

    /**
     * @param tileCount         the tiles held in this file
     * @param imagedVolumeDepth in µm
     * @param firstTileIndex    the concatenation frame offset
     */
    public TileGeneratorParams(int tileCount, int tileWidth, int tileHeight,
                               int totalPixelMatrixColumns, int totalPixelMatrixRows,
                               int focalPlanes, float imagedVolumeDepth,
                               double xOffset, double yOffset, double zOffset, int firstTileIndex) {
        this.tileCount = tileCount;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // Example: 1000 pixels with 256-pixel tiles gives (1000 + 255) / 256 = 4 columns, and the
        // last column holds 232 pixels. A tile size of zero throws ArithmeticException.
        this.tileColumns = MathUtil.ceilDiv(totalPixelMatrixColumns, tileWidth);
        this.tileRows = MathUtil.ceilDiv(totalPixelMatrixRows, tileHeight);
        this.focalPlanes = focalPlanes;
        this.imagedVolumeDepth = imagedVolumeDepth;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.zOffset = zOffset;
        this.firstTileIndex = firstTileIndex;
    }

    @Override
    public int getTileCount() {
        return tileCount;
    }

    @Override
    public int getFirstTileIndex() {
        return firstTileIndex;
    }

    @Override
    public int getTileColumns() {
        return tileColumns;
    }

    @Override
    public int getTileRows() {
        return tileRows;
    }

    @Override
    public int getTilesPerLayer() {
        // The grid of one focal plane, for example 4 x 3 = 12; tileCount is smaller when this file
        // holds only one concatenation part of the layer.
        return tileColumns * tileRows;
    }

    @Override
    public int getTileWidth() {
        return tileWidth;
    }

    @Override
    public int getTileHeight() {
        return tileHeight;
    }

    @Override
    public int getFocalPlaneCount() {
        return focalPlanes;
    }

    @Override
    public double getXOffset() {
        return xOffset;
    }

    @Override
    public double getYOffset() {
        return yOffset;
    }

    @Override
    public double getZOffset() {
        return zOffset;
    }

    /**
     * Only a layer of more than one focal plane has intervals.
     */
    @Override
    public boolean hasFocalPlaneIntervals() {
        return focalPlanes > 1;
    }

    /**
     * Plane i lies at i * depth / planes, in whole nanometres: 1.0 µm over 2 planes gives 0 and
     * 500.
     */
    @Override
    public int[] getFocalPlaneIntervals() {
        // Zero planes gives an empty array, because the loop never runs.
        int[] intervals = new int[focalPlanes];
        for (int i = 0; i < focalPlanes; i++) {
            // The arithmetic is done in float and Math.round(float) returns an int. For 1.0 µm
            // over 3 planes, i = 1 gives 333.33, which rounds to 333, and i = 2 gives 666.67,
            // which rounds to 667.
            intervals[i] = Math.round(i * imagedVolumeDepth * 1000 / focalPlanes);
        }
        return intervals;
    }
}
