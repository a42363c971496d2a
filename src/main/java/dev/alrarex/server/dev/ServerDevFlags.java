package dev.alrarex.server.dev;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The dedicated-server side of the dev control plane: parsing of the {@code alrarex.server*}
 * system properties and the pure decisions (delays, the command list, the flight plan). Applying
 * them to a live {@code MinecraftServer} is {@link ServerDevTools}' job.
 *
 * <p><b>Command delays.</b> A dev command may ask for its own delay: an entry starting with
 * {@code @}<em>N</em> waits <em>N</em> seconds after the first player joins and runs its
 * remainder. Entries without the prefix use {@code alrarex.serverDevCommandDelay} (5 s default):
 * <pre>{@code
 * -Dalrarex.serverDevCommand="@0 gamerule doFireTick false; time set day"
 * -Dalrarex.serverDevCommandDelay=5
 * -Dalrarex.serverFly=0,2000,30,45
 * }</pre>
 * The server's tick statistics restart at the first join and a summary is logged on shutdown.
 *
 * <p><b>Exit contract.</b> {@code alrarex.serverExitWhenEmpty=true} requests a normal shutdown
 * when the last player disconnects after anyone joined. {@code alrarex.serverExitAfterSeconds=N}
 * is a watchdog that requests the same shutdown N seconds after the server started; when
 * {@code serverExitWhenEmpty} is also set, reaching that timeout turns the run into an automation
 * failure (exit code 3).
 *
 * <p><b>Fly mode.</b> {@code alrarex.serverFly=x,y,z,bps} teleports every player to {@code (x, z)}
 * at altitude {@code y} and flies them towards +Z at {@code bps} blocks/s (starting after
 * {@code alrarex.serverDevCommandDelay}). The periodic status line reports tick timing and
 * every registered status segment.
 */
public record ServerDevFlags(
        boolean exitWhenEmpty,
        int exitAfterSeconds,
        List<String> commands,
        int commandDelaySeconds,
        int statusSeconds,
        Fly fly) {

    /**
     * Every property is PREFIX plus a suffix, e.g. alrarex.serverFly.
     */
    static final String PREFIX = "alrarex.server";

    /** Scripted-flight plan: when present, every player is teleported and flown towards {@code +Z}. */
    public record Fly(double x, double y, double z, double blocksPerSecond) {

        static Fly parse(String property) {
            // A null or blank property means no flight plan, and automated() then ignores fly.
            if (property == null || property.isBlank()) {
                return null;
            }
            // Exactly four comma-separated parts are required. "1,2,3," splits into three parts
            // and fails; an empty part fails as a non-number.
            String[] parts = property.split(",");
            if (parts.length != 4) {
                throw new IllegalArgumentException(
                        PREFIX + "Fly must be x,y,z,blocksPerSecond, got '" + property + "'");
            }
            try {
                return new Fly(
                        Double.parseDouble(parts[0].trim()),
                        Double.parseDouble(parts[1].trim()),
                        Double.parseDouble(parts[2].trim()),
                        Double.parseDouble(parts[3].trim()));
            } catch (NumberFormatException error) {
                throw new IllegalArgumentException(
                        PREFIX + "Fly must be numbers, got '" + property + "'", error);
            }
        }
    }

    public ServerDevFlags {
        // The list is made immutable. List.copyOf rejects null elements, and commands() never
        // produces any.
        commands = List.copyOf(commands);
    }

    static ServerDevFlags fromSystemProperties() {
        return parse(name -> System.getProperty(PREFIX + name));
    }

    /**
     * Takes a lookup function so flags can be parsed without touching system properties.
     */
    static ServerDevFlags parse(Function<String, String> property) {
        return new ServerDevFlags(
                bool(property, "ExitWhenEmpty"),
                integer(property, "ExitAfterSeconds", 0),
                commands(property.apply("DevCommand")),
                integer(property, "DevCommandDelay", 5),
                integer(property, "StatusSeconds", 0),
                Fly.parse(property.apply("Fly")));
    }

    /** Whether any automation was requested at all. */
    boolean automated() {
        // When this is false, install registers no automation handlers at all.
        return exitWhenEmpty || exitAfterSeconds > 0 || !commands.isEmpty() || statusSeconds > 0 || fly != null;
    }

    /** The delay prefix of one command entry: {@code "@3 give ..."} → 3, otherwise the configured default. */
    static int delayOf(String command, int fallback) {
        if (!command.startsWith("@")) {
            return fallback;
        }
        int space = command.indexOf(' ');
        try {
            // "@3 give" gives 3. "@x give" and "@5" (no space) give the fallback. "@-2 x" parses
            // to -2 and runs on the first tick after a join.
            return space < 0 ? fallback : Integer.parseInt(command.substring(1, space));
        } catch (NumberFormatException error) {
            return fallback;
        }
    }

    /** The command without its {@code "@N "} delay prefix. */
    static String withoutDelay(String command) {
        if (!command.startsWith("@")) {
            return command;
        }
        int space = command.indexOf(' ');
        // With no space the entry is kept whole, matching the fallback in delayOf.
        return space < 0 ? command : command.substring(space + 1).trim();
    }

    /**
     * Commands are split on {@code ;} so one JVM option can script a whole sequence; empty
     * entries are dropped and a leading {@code /} is tolerated.
     */
    static List<String> commands(String property) {
        List<String> out = new ArrayList<>();
        if (property == null) {
            return out;
        }
        for (String part : property.split(";")) {
            String command = part.trim();
            // Only one leading slash is stripped. Entries cannot contain ";", since it always
            // splits.
            if (command.startsWith("/")) {
                command = command.substring(1).trim();
            }
            if (!command.isEmpty()) {
                out.add(command);
            }
        }
        return out;
    }

    private static boolean bool(Function<String, String> property, String name) {
        String value = property.apply(name);
        if (value == null || value.isBlank()) {
            return false;
        }
        // The value is trimmed and case-insensitive; any other text throws rather than defaulting.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalArgumentException(
                    PREFIX + name + " must be true or false, got '" + value + "'");
        };
    }

    private static int integer(Function<String, String> property, String name, int fallback) {
        String value = property.apply(name);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            int parsed = Integer.parseInt(value.trim());
            // Negatives are rejected, while 0 means off for ExitAfterSeconds and StatusSeconds.
            // Values beyond the int range are reported as not a whole number.
            if (parsed < 0) {
                throw new IllegalArgumentException(PREFIX + name + " must be >= 0, got " + parsed);
            }
            return parsed;
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException(
                    PREFIX + name + " must be a whole number, got '" + value + "'", error);
        }
    }
}
