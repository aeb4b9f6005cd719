/*
 * Holds the position of one tile: its index in a sequence, its x, y and z offsets in the slide
 * coordinate system, and its column and row in the total image pixel matrix. Equality and hashing
 * use only the column and row, so two tiles at the same pixel position are equal even if their
 * index or offsets differ, and a hash set keeps just one of them. The offset accessors use shorter
 * names than the fields they read.
 */
package com.quatetix.mscope.ems.imaging.virtual.type.dicom.metadata;

import java.io.Serializable;
import java.util.Objects;

public class DicomTileMetaData implements Serializable {

    /**
     * Java serialization checks this value when reading instances back; changing it makes
     * instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = -8093411783768882274L;

    /**
     * Stays 0 until it is set, like every other field here.
     */
    private int indexInSequence;

    private double xOffsetInSlideCoordinateSystem;
    private double yOffsetInSlideCoordinateSystem;
    private double zOffsetInSlideCoordinateSystem;

    /**
     * Integer pixel coordinates; these two fields alone decide equality.
     */
    private int columnPositionInTotalImagePixelMatrix;
    private int rowPositionInTotalImagePixelMatrix;


    public int getIndexInSequence() {
        return indexInSequence;
    }

    public void setIndexInSequence(int indexInSequence) {
        this.indexInSequence = indexInSequence;
    }

    public double getXOffset() {
        return xOffsetInSlideCoordinateSystem;
    }

    public void setXOffset(double xOffsetInSlideCoordinateSystem) {
        this.xOffsetInSlideCoordinateSystem = xOffsetInSlideCoordinateSystem;
    }

    public double getYOffset() {
        return yOffsetInSlideCoordinateSystem;
    }

    public void setYOffset(double yOffsetInSlideCoordinateSystem) {
        this.yOffsetInSlideCoordinateSystem = yOffsetInSlideCoordinateSystem;
    }

    public double getZOffset() {
        return zOffsetInSlideCoordinateSystem;
    }

    public void setZOffset(double zOffsetInSlideCoordinateSystem) {
        this.zOffsetInSlideCoordinateSystem = zOffsetInSlideCoordinateSystem;
    }

    public int getColumnPositionInTotalImagePixelMatrix() {
        return columnPositionInTotalImagePixelMatrix;
    }

    public void setColumnPositionInTotalImagePixelMatrix(int columnPositionInTotalImagePixelMatrix) {
        this.columnPositionInTotalImagePixelMatrix = columnPositionInTotalImagePixelMatrix;
    }

    public int getRowPositionInTotalImagePixelMatrix() {
        return rowPositionInTotalImagePixelMatrix;
    }

    public void setRowPositionInTotalImagePixelMatrix(int rowPositionInTotalImagePixelMatrix) {
        this.rowPositionInTotalImagePixelMatrix = rowPositionInTotalImagePixelMatrix;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes with getClass means an instance of a subclass is never equal to an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DicomTileMetaData that = (DicomTileMetaData) o;
        return columnPositionInTotalImagePixelMatrix == that.columnPositionInTotalImagePixelMatrix
               && rowPositionInTotalImagePixelMatrix == that.rowPositionInTotalImagePixelMatrix;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal tiles always give equal hash
        // codes.
        return Objects.hash(columnPositionInTotalImagePixelMatrix, rowPositionInTotalImagePixelMatrix);
    }

    @Override
    public String toString() {
        // Labels the offsets and positions with short names instead of the field names.
        return "DicomTileMetaData{" +
               "indexInSequence=" + indexInSequence +
               ", xOffset=" + xOffsetInSlideCoordinateSystem +
               ", yOffset=" + yOffsetInSlideCoordinateSystem +
               ", zOffset=" + zOffsetInSlideCoordinateSystem +
               ", pixelMatrixColumnPosition=" + columnPositionInTotalImagePixelMatrix +
               ", pixelMatrixRowPosition=" + rowPositionInTotalImagePixelMatrix +
               '}';
    }
}
