/*
 * Stores a colour space by its ICC profile data alone. writeBinary emits those bytes as base64
 * text in textual JSON, and IccColorSpaceDeserializer decodes and wraps them again.
 */
package support;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.awt.color.ICC_ColorSpace;
import java.io.IOException;

/**
 * Writes an ICC colour space as the bytes of its profile.
 */
public class IccColorSpaceSerializer extends StdSerializer<ICC_ColorSpace> {

    public IccColorSpaceSerializer() {
        super(ICC_ColorSpace.class);
    }

    @Override
    public void serialize(ICC_ColorSpace colorSpace, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeBinary(colorSpace.getProfile().getData());
    }
}
