/*
 * Turns a binary JSON value back into a colour space. getBinaryValue decodes the bytes,
 * ICC_Profile.getInstance parses them, and the new ICC_ColorSpace wraps the resulting profile.
 */
package support;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;

/**
 * Reads an ICC colour space from the profile bytes IccColorSpaceSerializer wrote.
 */
public class IccColorSpaceDeserializer extends StdDeserializer<ICC_ColorSpace> {

    public IccColorSpaceDeserializer() {
        super(ICC_ColorSpace.class);
    }

    @Override
    public ICC_ColorSpace deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // ICC_Profile.getInstance throws IllegalArgumentException, not IOException, for bytes that
        // don't form a profile.
        return new ICC_ColorSpace(ICC_Profile.getInstance(parser.getBinaryValue()));
    }
}
