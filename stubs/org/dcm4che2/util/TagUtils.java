/*
 * Stand-in for dcm4che2's TagUtils (dcm4che2 is served by no registry here).
 */
package org.dcm4che2.util;

public class TagUtils {

    /**
     * A tag as "(gggg,eeee)" in hex.
     */
    public static String toString(int tag) {
        return String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF);
    }
}
