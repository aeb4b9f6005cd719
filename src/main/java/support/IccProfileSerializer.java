/*
 * Writes a profile's raw data bytes as one binary JSON value, base64 text in textual JSON, which
 * is the form IccProfileDeserializer reads back.
 */
package support;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.awt.color.ICC_Profile;
import java.io.IOException;

/**
 * Writes an ICC profile as its bytes.
 */
public class IccProfileSerializer extends StdSerializer<ICC_Profile> {

    public IccProfileSerializer() {
        super(ICC_Profile.class);
    }

    @Override
    public void serialize(ICC_Profile profile, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeBinary(profile.getData());
    }
}
