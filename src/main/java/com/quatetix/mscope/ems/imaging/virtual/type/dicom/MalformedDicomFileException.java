package com.quatetix.mscope.ems.imaging.virtual.type.dicom;

/**
 * A DICOM file that lacks a required value or holds one that can't be used.
 */
public class MalformedDicomFileException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The tests compare the message text, so messages must stay exactly as worded.
     */
    public MalformedDicomFileException(String message) {
        super(message);
    }

    public MalformedDicomFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
