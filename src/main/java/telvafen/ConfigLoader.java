package telvafen;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigLoader extends Properties {

    public ConfigLoader() throws IOException {
        // Resolved against the working directory. A missing file throws IOException.
        try (InputStream input = new FileInputStream("config.properties")) {
            load(input);
        }
    }

    public String getPropertyValue(String key) {
        return getProperty(key);
    }
}
