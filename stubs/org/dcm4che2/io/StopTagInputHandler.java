/*
 * Stand-in for dcm4che2's StopTagInputHandler (dcm4che2 is served by no registry here): names the
 * tag at which DicomInputStream stops reading.
 */
package org.dcm4che2.io;

public class StopTagInputHandler {

    final int stopTag;

    public StopTagInputHandler(int stopTag) {
        this.stopTag = stopTag;
    }
}
