/*
 * Stand-in for dcm4che2's DicomObject (dcm4che2 is served by no registry here): only the members
 * this library calls. It holds the elements that DicomInputStream copied out of GDCM.
 */
package org.dcm4che2.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DicomObject {

    private final Map<Integer, DicomElement> elements = new LinkedHashMap<>();
    private final SpecificCharacterSet specificCharacterSet;

    public DicomObject(SpecificCharacterSet specificCharacterSet) {
        this.specificCharacterSet = specificCharacterSet;
    }

    /**
     * Elements are added in tag order, as GDCM keeps them.
     */
    public void add(DicomElement element) {
        elements.put(element.tag(), element);
    }

    public Iterator<DicomElement> iterator() {
        return elements.values().iterator();
    }

    public SpecificCharacterSet getSpecificCharacterSet() {
        return specificCharacterSet;
    }

    /**
     * Every value of the element as a number; null when the element is absent.
     */
    public double[] getDoubles(int tag) {
        DicomElement element = elements.get(tag);
        if (element == null) {
            return null;
        }
        String[] strings = element.getStrings(specificCharacterSet, false);
        double[] doubles = new double[strings.length];
        for (int i = 0; i < strings.length; i++) {
            doubles[i] = Double.parseDouble(strings[i].trim());
        }
        return doubles;
    }

    /**
     * The first value of the element as a number; 0 when the element is absent or empty.
     */
    public float getFloat(int tag) {
        double[] doubles = getDoubles(tag);
        return doubles == null || doubles.length == 0 ? 0 : (float) doubles[0];
    }

    public String nameOf(int tag) {
        return ElementDictionary.nameOf(tag);
    }
}
