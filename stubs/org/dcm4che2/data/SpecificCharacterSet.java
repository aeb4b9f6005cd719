/*
 * Stand-in for dcm4che2's SpecificCharacterSet (dcm4che2 is served by no registry here): decodes
 * text by Specific Character Set (0008,0005). ISO_IR 192 is UTF-8; any other value, or none, is
 * read as ISO-8859-1, which ASCII is part of.
 */
package org.dcm4che2.data;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class SpecificCharacterSet {

    private final Charset charset;

    private SpecificCharacterSet(Charset charset) {
        this.charset = charset;
    }

    public static SpecificCharacterSet valueOf(String code) {
        // Every code but ISO_IR 192 is read as ISO-8859-1 here, while dcm4che2 decodes each by its
        // own charset.
        return new SpecificCharacterSet("ISO_IR 192".equals(code) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
    }

    public String decode(byte[] bytes) {
        return new String(bytes, charset);
    }
}
