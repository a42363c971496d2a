/*
 * Tests ServerConfig.load in a temporary folder. A missing file must load as the defaults for 8,
 * twice over, with no problems reported. A file with one rejected number, one non-numeric value,
 * one accepted value and one unknown key must keep the defaults where values are rejected and
 * report exactly three problems, in that order.
 */
package dev.alrarex.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigTest {
    @Test
    void aBadValueIsReportedAndItsDefaultKept(@TempDir Path config) throws IOException {
        Path file = ServerConfig.locate(config);
        List<String> problems = new ArrayList<>();
        ServerConfig defaults = ServerConfig.defaults(8);
        // A missing file is written with the defaults, which read back as they are.
        assertEquals(defaults, ServerConfig.load(file, 8, null, problems::add));
        assertEquals(defaults, ServerConfig.load(file, 8, null, problems::add));
        assertEquals(List.of(), problems);

        Files.writeString(file, "{\"workers\": 0, \"maxOutstanding\": \"many\", \"pauseTickMs\": 60, \"speed\": 1}");
        // Problems is still empty at this point, so indexes 0 to 2 belong to this load alone; the
        // "false" argument must turn enabled off whatever the file says.
        ServerConfig loaded = ServerConfig.load(file, 8, "false", problems::add);

        assertEquals(defaults.workers(), loaded.workers());
        assertEquals(defaults.maxOutstanding(), loaded.maxOutstanding());
        assertEquals(60.0, loaded.pauseTickMs());
        assertFalse(loaded.enabled());
        assertEquals(3, problems.size(), problems.toString());
        assertTrue(problems.get(0).contains("workers cannot be 0"), problems.get(0));
        assertTrue(problems.get(1).contains("maxOutstanding cannot be \"many\""), problems.get(1));
        assertTrue(problems.get(2).contains("unknown setting \"speed\""), problems.get(2));
    }
}
