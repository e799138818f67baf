package telvafen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class Util {

    public File[] getListOfFilesFromFolder(String folder) {
        // Skips subfolders. Gives null when the folder doesn't exist or isn't a directory.
        return new File(folder).listFiles(File::isFile);
    }

    public long countLines(String path) throws IOException {
        long count = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            while (reader.readLine() != null) {
                count++;
            }
        }
        return count;
    }
}
