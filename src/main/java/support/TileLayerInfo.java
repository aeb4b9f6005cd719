package support;

/**
 * The grid of one tiled layer, from which its TILED_FULL tiles are generated.
 */
public interface TileLayerInfo {

    int getTileCount();

    int getFirstTileIndex();

    int getTileColumns();

    int getTileRows();

    /**
     * Columns times rows of one focal plane, not the tiles in this file.
     */
    int getTilesPerLayer();

    int getTileWidth();

    int getTileHeight();

    int getFocalPlaneCount();

    double getXOffset();

    double getYOffset();

    double getZOffset();

    boolean hasFocalPlaneIntervals();

    int[] getFocalPlaneIntervals();
}
