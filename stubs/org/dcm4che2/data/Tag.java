/*
 * Stand-in for dcm4che2's Tag (dcm4che2 is served by no registry here): the DICOM tags this
 * library names.
 */
package org.dcm4che2.data;

public class Tag {
    public static final int MediaStorageSOPClassUID = 0x00020002;
    public static final int XOffsetInSlideCoordinateSystem = 0x0040072A;
    public static final int YOffsetInSlideCoordinateSystem = 0x0040073A;
    public static final int ZOffsetInSlideCoordinateSystem = 0x0040074A;
    public static final int PlanePositionSlideSequence = 0x0048021A;
    public static final int ColumnPositionInTotalImagePixelMatrix = 0x0048021E;
    public static final int RowPositionInTotalImagePixelMatrix = 0x0048021F;
    public static final int FrameContentSequence = 0x00209111;
    public static final int DimensionIndexValues = 0x00209157;
    public static final int PerFrameFunctionalGroupsSequence = 0x52009230;
    public static final int PixelData = 0x7FE00010;
}
