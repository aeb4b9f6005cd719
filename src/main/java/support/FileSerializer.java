package support;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.File;
import java.io.IOException;

/**
 * Writes a File as its name alone, since the files of a slide share one folder; FileDeserializer
 * resolves it against the folder the metadata is read from.
 */
public class FileSerializer extends StdSerializer<File> {

    public FileSerializer() {
        super(File.class);
    }

    @Override
    public void serialize(File file, JsonGenerator generator, SerializerProvider provider) throws IOException {
        // Only the name is kept. Two files of the same name in different folders serialize alike.
        generator.writeString(file.getName());
    }
}
