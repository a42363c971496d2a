/*
 * Checks that BenchJson writes a report map to a file in a subdirectory that the test never
 * creates, and also renders it as one compact line. Both must parse back under Gson's strict mode
 * to the same tree. The map holds a nested map, a string with quotes, a newline and angle
 * brackets, a primitive long array, a null and a NaN.
 */
package dev.alrarex.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BenchJsonTest {
    @Test
    void writesAReportThatParsesBack(@TempDir Path dir) throws IOException {
        // The report is a LinkedHashMap because it accepts the null value put below, which Map.of
        // would reject.
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schema", Benchmark.SCHEMA);
        report.put("frames", Map.of("count", 3, "avgFps", 59.5));
        report.put("screenshots", List.of("a \"b\"\nc<d>"));
        report.put("samples", new long[] {1, 2});
        report.put("gpu", null);
        report.put("p50Ms", Double.NaN);
        Path file = dir.resolve("bench").resolve("report.json");

        BenchJson.write(file, report);

        // Strict parsing rejects NaN literals and other lenient forms, so the file must be
        // standard JSON for this to pass.
        JsonObject back = strict(Files.readString(file)).getAsJsonObject();
        assertEquals(Benchmark.SCHEMA, back.get("schema").getAsString());
        assertEquals(59.5, back.getAsJsonObject("frames").get("avgFps").getAsDouble());
        assertEquals("a \"b\"\nc<d>", back.getAsJsonArray("screenshots").get(0).getAsString());
        assertEquals(2, back.getAsJsonArray("samples").get(1).getAsLong());
        assertTrue(back.get("gpu").isJsonNull());
        // JSON has no NaN.
        assertTrue(back.get("p50Ms").isJsonNull());
        String line = BenchJson.compact(report);
        // JsonObject equality compares the whole tree, so the compact line must carry exactly what
        // the file holds.
        assertEquals(back, strict(line));
        // A single line is required, so the string's newline must stay escaped inside the compact
        // form.
        assertTrue(!line.contains("\n"), line);
    }

    private static JsonElement strict(String text) {
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setStrictness(Strictness.STRICT);
        return JsonParser.parseReader(reader);
    }
}
