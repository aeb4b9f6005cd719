/*
 * Stand-in for dcm4che2's DicomElement (dcm4che2 is served by no registry here): only the members
 * this library calls. It holds one element's tag, VR and raw value, or its sequence items, copied
 * out of GDCM by DicomInputStream.
 */
package org.dcm4che2.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class DicomElement {

    private static final List<String> TEXT_VRS = List.of(
            "AE", "AS", "CS", "DA", "DS", "DT", "IS", "LO", "LT", "PN", "SH", "ST", "TM", "UC", "UI", "UR", "UT");

    private final int tag;
    private final String vr;
    private final byte[] value;
    private final List<DicomObject> items;

    /**
     * @param value the raw value in little endian order, null for a sequence
     * @param items the items of a sequence, null for any other element
     */
    public DicomElement(int tag, String vr, byte[] value, List<DicomObject> items) {
        this.tag = tag;
        this.vr = vr;
        this.value = value;
        this.items = items;
    }

    public int tag() {
        return tag;
    }

    public boolean hasItems() {
        return items != null;
    }

    public boolean hasDicomObjects() {
        return items != null;
    }

    public int countItems() {
        return items == null ? 0 : items.size();
    }

    public DicomObject getDicomObject(int index) {
        return items.get(index);
    }

    public byte[] getBytes() {
        return value;
    }

    /**
     * Text values whole, backslashes kept; binary numbers as their first value in decimal; null
     * for an empty value or any other VR.
     */
    public String getString(SpecificCharacterSet cs, boolean cache) {
        // cache is ignored here, while dcm4che2 keeps the decoded value for later calls.
        if (TEXT_VRS.contains(vr)) {
            return text(cs);
        }
        String[] numbers = numbers();
        return numbers.length == 0 ? null : numbers[0];
    }

    /**
     * Every value: text split at '\', binary numbers in decimal.
     */
    public String[] getStrings(SpecificCharacterSet cs, boolean cache) {
        if (TEXT_VRS.contains(vr)) {
            String text = text(cs);
            return text == null ? new String[0] : text.split("\\\\", -1);
        }
        return numbers();
    }

    private String text(SpecificCharacterSet cs) {
        if (value == null) {
            return null;
        }
        String text = cs.decode(value);
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == ' ' || text.charAt(end - 1) == '\0')) {
            end--;
        }
        return end == 0 ? null : text.substring(0, end);
    }

    private String[] numbers() {
        int size = "US".equals(vr) || "SS".equals(vr) ? 2
                : "UL".equals(vr) || "SL".equals(vr) || "FL".equals(vr) ? 4
                : "FD".equals(vr) ? 8 : 0;
        if (size == 0 || value == null) {
            return new String[0];
        }
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        String[] numbers = new String[value.length / size];
        for (int i = 0; i < numbers.length; i++) {
            switch (vr) {
                case "US":
                    numbers[i] = Integer.toString(Short.toUnsignedInt(buffer.getShort()));
                    break;
                case "SS":
                    numbers[i] = Short.toString(buffer.getShort());
                    break;
                case "UL":
                    numbers[i] = Integer.toUnsignedString(buffer.getInt());
                    break;
                case "SL":
                    numbers[i] = Integer.toString(buffer.getInt());
                    break;
                case "FL":
                    numbers[i] = Float.toString(buffer.getFloat());
                    break;
                default:
                    numbers[i] = Double.toString(buffer.getDouble());
            }
        }
        return numbers;
    }
}
