/*
 * Formats worker-pool statistics as single text lines. One summary line is built from a
 * LodWorld.Stats snapshot, with the background line appended after a space. A second line holds
 * per-level counters read from a ProductionChain. Numbers use Locale.ROOT, so decimals print with
 * a dot whatever the default locale is.
 */
package dev.alrarex.lod.stream;

import java.util.Locale;

final class LodWorldStats {
    private LodWorldStats() {
    }

    /**
     * Byte counts are divided by 1024 squared to give MiB, so 3,145,728 ready bytes print as 3.0
     * MiB. Utilization is a fraction scaled to a percent, so 0.42 prints as busy=42%.
     */
    static String line(LodWorld.Stats s, String backgroundLine) {
        return String.format(Locale.ROOT,
                "lod workers=%d queued=%d running=%d ready=%d (%.1f MiB) completed=%d uploaded=%d (refused %d) "
                        + "cache=%d/%d hit/miss produced=%d combined=%d stale=%d cancelled=%d unavailable=%d failed=%d "
                        + "resident=%d (%.1f MiB) evicted=%d busy=%.0f%% peakRunning=%d "
                        + "invalidated=%d (by parts: %d keys, %d against a stored tile) unchanged=%d "
                        + "checks=%d (absent %d) outdated=%d provisional=%d finalized=%d refinements=%d "
                        + "produce=%s combine=%s mesh=%s drain=%s",
                s.workers(), s.queued(), s.running(), s.ready(), s.readyBytes() / (1024.0 * 1024.0), s.completed(),
                s.uploaded(), s.uploadRefusals(),
                s.cacheHits(), s.cacheMisses(), s.produced(), s.combined(), s.staleDrops(), s.cancelled(),
                s.unavailable(), s.failures(), s.residentTiles(),
                s.residentBytes() / (1024.0 * 1024.0), s.evicted(), 100.0 * s.utilization(), s.peakRunning(),
                s.invalidations(), s.partsInvalidatedKeys(), s.storedPartsDiffered(), s.unchangedParts(),
                s.partChecks(), s.checkedAbsent(), s.outdated(), s.provisional(), s.finalized(), s.refinements(),
                format(s.produce()), format(s.combine()), format(s.mesh()), format(s.drain()))
                + " " + backgroundLine;
    }

    /**
     * Walks levels from 9 down to 0, so each per-level array of the chain must hold at least ten
     * entries. Segments are joined by " | " with no leading separator. Nanosecond totals become
     * seconds, so 2,500,000,000 ns prints as 2.5 s.
     */
    static String levelLine(ProductionChain chain) {
        StringBuilder line = new StringBuilder();
        for (int level = 9; level >= 0; level--) {
            if (line.length() > 0) {
                line.append(" | ");
            }
            line.append(String.format(Locale.ROOT, "L%d hit=%d produced=%d (%.1f s, cpu %.1f s) combined=%d",
                    level, chain.hitsByLevel[level].sum(), chain.producedByLevel[level].sum(),
                    chain.produceNanosByLevel[level].sum() / 1_000_000_000.0,
                    chain.produceCpuNanosByLevel[level].sum() / 1_000_000_000.0,
                    chain.combinedByLevel[level].sum()));
        }
        return line.toString();
    }

    /**
     * Prints the p50, p95 and p99 latencies with two decimals, for example 0.40/1.25/3.10ms.
     */
    private static String format(LodWorld.Percentiles percentiles) {
        return String.format(Locale.ROOT, "%.2f/%.2f/%.2fms",
                percentiles.p50Millis(), percentiles.p95Millis(), percentiles.p99Millis());
    }
}
