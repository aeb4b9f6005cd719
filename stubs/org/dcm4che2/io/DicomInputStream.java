/*
 * Stand-in for dcm4che2's DicomInputStream (dcm4che2 is served by no registry here): only the
 * members this library calls. The parsing is handed to GDCM's Java binding (Debian's
 * libgdcm-java); every value is copied into plain Java objects while the file is read, and the
 * GDCM reader is freed before a read returns, so no GDCM object outlives it.
 */
package org.dcm4che2.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.SpecificCharacterSet;

public class DicomInputStream implements Closeable {

    static {
        System.loadLibrary("gdcmjni");
    }

    private static final int SPECIFIC_CHARACTER_SET = 0x00080005;
    private static final int FIRST_DATA_SET_TAG = 0x00080000;

    private final File file;
    private StopTagInputHandler handler;

    /**
     * The file is only opened by a read, while dcm4che2 opens it here and throws for a missing
     * file.
     */
    public DicomInputStream(File file) {
        this.file = file;
    }

    public void setHandler(StopTagInputHandler handler) {
        this.handler = handler;
    }

    /**
     * The file meta information and the data set, up to the handler's stop tag.
     */
    public DicomObject readDicomObject() throws IOException {
        return read(handler == null ? null : handler.stopTag);
    }

    /**
     * The file meta information (group 0002) alone.
     */
    public DicomObject readFileMetaInformation() throws IOException {
        return read(FIRST_DATA_SET_TAG);
    }

    private DicomObject read(Integer stopTag) throws IOException {
        gdcm.Reader reader = new gdcm.Reader();
        try {
            reader.SetFileName(file.getPath());
            boolean read;
            if (stopTag == null) {
                read = reader.Read();
            } else {
                // The stop tag is skipped too, so that its value (the pixel data) is never loaded.
                gdcm.TagSetType skipped = new gdcm.TagSetType();
                skipped.insert(gdcmTag(stopTag));
                read = reader.ReadUpToTag(gdcmTag(stopTag), skipped);
            }
            if (!read) {
                throw new IOException("Not a readable DICOM file: " + file.getAbsolutePath());
            }
            gdcm.DataSet dataSet = reader.GetFile().GetDataSet();
            String characterSet = null;
            if (dataSet.FindDataElement(gdcmTag(SPECIFIC_CHARACTER_SET))) {
                characterSet = copy(dataSet.GetDataElement(gdcmTag(SPECIFIC_CHARACTER_SET)), null)
                        .getString(SpecificCharacterSet.valueOf(null), false);
            }
            DicomObject dicomObject = new DicomObject(SpecificCharacterSet.valueOf(characterSet));
            copy(reader.GetFile().GetHeader(), dicomObject, stopTag);
            copy(dataSet, dicomObject, stopTag);
            return dicomObject;
        } finally {
            reader.delete();
        }
    }

    private static void copy(gdcm.DataSet dataSet, DicomObject dicomObject, Integer stopTag) {
        gdcm.JavaDataSet iterator = new gdcm.JavaDataSet(dataSet);
        for (iterator.Start(); !iterator.IsAtEnd(); iterator.Next()) {
            DicomElement element = copy(iterator.GetCurrent(), dicomObject.getSpecificCharacterSet());
            if (stopTag != null && Integer.compareUnsigned(element.tag(), stopTag) >= 0) {
                break;
            }
            dicomObject.add(element);
        }
    }

    /**
     * Items of a sequence decode their text with the character set of the data set they are in.
     */
    private static DicomElement copy(gdcm.DataElement gdcmElement, SpecificCharacterSet characterSet) {
        gdcm.Tag gdcmTag = gdcmElement.GetTag();
        int tag = gdcmTag.GetGroup() << 16 | gdcmTag.GetElement();
        String vr = gdcmElement.GetVR().toString();
        if (vr.equals("??") || vr.equals("UN")) {
            // implicit VR: the dictionary knows it
            vr = gdcm.Global.GetInstance().GetDicts().GetDictEntry(gdcmTag).GetVR().toString();
        }
        if (vr.equals("SQ")) {
            gdcm.SmartPtrSQ sequence = gdcmElement.GetValueAsSQ();
            List<DicomObject> items = new ArrayList<>();
            for (long i = 1; sequence.GetPointer() != null && i <= sequence.GetNumberOfItems(); i++) {
                DicomObject item = new DicomObject(characterSet);
                copy(sequence.GetItem(i).GetNestedDataSet(), item, null);
                items.add(item);
            }
            return new DicomElement(tag, vr, null, items);
        }
        gdcm.ByteValue byteValue = gdcmElement.GetByteValue();
        byte[] value = null;
        if (byteValue != null) {
            long length = byteValue.GetLength().GetValueLength();
            value = new byte[(int) length];
            byteValue.GetBuffer(value, length);
        }
        return new DicomElement(tag, vr, value, null);
    }

    private static gdcm.Tag gdcmTag(int tag) {
        return new gdcm.Tag(tag >>> 16, tag & 0xFFFF);
    }

    @Override
    public void close() {
        // GDCM's reader is freed at the end of each read.
    }
}
