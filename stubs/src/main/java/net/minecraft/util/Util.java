// Stand-in for Minecraft's Util: the date-time stamp for file names and the pool for file work.
package net.minecraft.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(
            Thread.ofPlatform().name("IO-Worker-", 1).daemon().factory());

    private Util() {
    }

    /** Now, as a stamp safe in a file name. */
    public static String getFilenameFormattedDateTime() {
        return LocalDateTime.now().format(FILE_STAMP);
    }

    /** Daemon threads for blocking file work. */
    public static ExecutorService ioPool() {
        return IO_POOL;
    }
}
