// Stand-in for Vitrail's ShaderPackSource: reads the text files of a shader pack.
package dev.vitrail.pack.source;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ShaderPackSource {
    public List<String> readLines(Path file) throws IOException {
        return Files.readAllLines(file);
    }
}
