package support;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.File;
import java.io.IOException;

/**
 * Reads a File; a relative path is resolved against the directory injected as
 * "dicom.file.directory", an absolute one stays as it is.
 */
public class FileDeserializer extends StdDeserializer<File> {

    public FileDeserializer() {
        super(File.class);
    }

    @Override
    public File deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        File file = new File(parser.getValueAsString());
        if (file.isAbsolute()) {
            return file;
        }
        // Relative names follow the folder they are read from, so a slide folder copied elsewhere
        // still resolves its own files.
        File directory = (File) context.findInjectableValue("dicom.file.directory", null, null);
        return new File(directory, file.getPath());
    }
}
