/*
 * Stand-in for dcm4che2's ElementDictionary (dcm4che2 is served by no registry here): names come
 * from GDCM's public DICOM dictionary, loaded by DicomInputStream.
 */
package org.dcm4che2.data;

public class ElementDictionary {

    private static final String UNKNOWN = "?";

    public static String getUnkown() {
        return UNKNOWN;
    }

    static String nameOf(int tag) {
        String name = gdcm.Global.GetInstance().GetDicts().GetPublicDict()
                .GetDictEntry(new gdcm.Tag(tag >>> 16, tag & 0xFFFF)).GetName();
        return name.isEmpty() ? UNKNOWN : name;
    }
}
