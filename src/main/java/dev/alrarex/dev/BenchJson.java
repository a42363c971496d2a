package dev.alrarex.dev;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * The benchmark report as JSON, through Gson: maps become objects, collections and arrays become
 * arrays, null values are kept, and a non-finite number, which JSON cannot hold, becomes null.
 */
final class BenchJson {

    private static final JsonSerializer<Number> FINITE = (number, type, context) ->
            Double.isFinite(number.doubleValue()) ? new JsonPrimitive(number) : JsonNull.INSTANCE;

    private static final GsonBuilder BUILDER = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .registerTypeHierarchyAdapter(Number.class, FINITE);

    private static final Gson COMPACT = BUILDER.create();

    /** Indented by two spaces. */
    private static final Gson INDENTED = BUILDER.setPrettyPrinting().create();

    private BenchJson() {
    }

    /** The report on one line, for the log. */
    static String compact(final Map<String, Object> report) {
        return COMPACT.toJson(report);
    }

    /** Writes the report indented, creating its directory. */
    static void write(final Path file, final Map<String, Object> report) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, INDENTED.toJson(report) + "\n");
    }
}
