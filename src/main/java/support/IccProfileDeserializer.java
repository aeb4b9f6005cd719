/*
 * Rebuilds an ICC_Profile from the binary value IccProfileSerializer wrote, which is base64 in
 * textual JSON. ICC_Profile.getInstance throws IllegalArgumentException rather than IOException
 * when the bytes are not a profile.
 */
package support;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.awt.color.ICC_Profile;
import java.io.IOException;

/**
 * Reads an ICC profile from the bytes IccProfileSerializer wrote.
 */
public class IccProfileDeserializer extends StdDeserializer<ICC_Profile> {

    public IccProfileDeserializer() {
        super(ICC_Profile.class);
    }

    @Override
    public ICC_Profile deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        return ICC_Profile.getInstance(parser.getBinaryValue());
    }
}
