package dev.alrarex.dev;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Decides when a warmup window ends, and keeps the evidence of why. Construction binds the
 * spec to its clock origin; {@link #update(long, List)} is driven by the caller with the
 * readiness checks each tick and returns the result on the tick a window ends, null while it
 * runs.
 *
 * <p>Covered mode, per tick: the required conditions (patience 0) must all be ready; the
 * optional conditions (a patience) are waived once the required ones have held for their
 * patience. A drop of any condition that is not waived restarts the settle. The window ends
 * once the conditions have held for the settle time and the minimum has passed, or times out
 * at the maximum. Fixed mode ends after a fixed time and records whether the conditions held.
 */
final class WarmupGate {

	private final BenchWarmup spec;
	private final long beganNanos;
	private final int minSeconds;

	/** Why the window ended. */
	enum Ended {
		COVERED,
		TIMEOUT,
		FIXED
	}

	/** One tick's view of one readiness condition. */
	record Check(String name, boolean ready, String detail, int patienceSeconds, boolean failed) {

		Check(String name, boolean ready, String detail) {
			this(name, ready, detail, 0, false);
		}
	}

	/**
	 * The window's end.
	 *
	 * @param ended why
	 * @param nanos the ending tick's nanoTime
	 * @param seconds the window's length
	 * @param reason the one-line account for the log
	 * @param waived the names dropped after their patience
	 * @param held whether the conditions held at the end with none waived
	 */
	record Result(Ended ended, long nanos, double seconds, String reason,
			List<String> waived, boolean held) {
	}

	/** Everything recorded about one condition. */
	private static final class ConditionLog {
		final int patienceSeconds;
		boolean ready;
		String detail;
		long firstReadyNanos = -1;
		boolean waived;
		boolean failed;

		ConditionLog(int patienceSeconds) {
			this.patienceSeconds = patienceSeconds;
		}
	}

	private final Map<String, ConditionLog> conditions = new LinkedHashMap<>();

	private long requiredSince = -1;
	private long settleSince = -1;
	private long firstCoveredNanos = -1;
	private int settleRestarts;
	private String lastDrop;
	private List<Check> lastChecks = List.of();
	private List<String> lastWaived = List.of();
	private Result result;

	WarmupGate(BenchWarmup spec, long beganNanos, int minSeconds) {
		this.spec = spec;
		this.beganNanos = beganNanos;
		this.minSeconds = minSeconds;
	}

	/**
	 * Feeds one tick of readiness.
	 *
	 * @param nanos the tick's nanoTime
	 * @param checks the conditions current this tick
	 * @return the result on the tick the window ends, else null
	 */
	Result update(long nanos, List<Check> checks) {
		// A finished gate ignores further ticks and keeps returning the same result.
		if (result != null) return result;
		long elapsed = nanos - beganNanos;
		boolean requiredStable = true;
		for (Check check : checks) {
			// A condition's patience is fixed the first time its name is seen; later values are
			// ignored.
			ConditionLog log = conditions.computeIfAbsent(check.name(),
					name -> new ConditionLog(check.patienceSeconds()));
			log.ready = check.ready();
			log.detail = check.detail();
			// Sticky: one failed check marks the condition for the whole window.
			log.failed |= check.failed();
			if (check.ready() && log.firstReadyNanos < 0) log.firstReadyNanos = nanos;
			if (check.patienceSeconds() == 0 && !check.ready()) requiredStable = false;
		}
		if (!requiredStable) requiredSince = -1;
		else if (requiredSince < 0) requiredSince = nanos;
		boolean stable = requiredStable;
		List<String> waived = new ArrayList<>();
		for (Check check : checks) {
			if (check.patienceSeconds() == 0 || check.ready()) continue;
			// Patience counts from when all required conditions last became ready, so any required
			// drop restarts it. For example, patience 30 waives a condition 30 s after that point.
			if (requiredStable && nanos - requiredSince >=
					(long) check.patienceSeconds() * 1_000_000_000L) {
				waived.add(check.name());
			} else {
				stable = false;
			}
		}
		lastChecks = List.copyOf(checks);
		lastWaived = List.copyOf(waived);
		// A restart is counted only when a running settle drops, not on every unstable tick.
		if (stable) {
			if (settleSince < 0) settleSince = nanos;
			if (firstCoveredNanos < 0) firstCoveredNanos = nanos;
		} else if (settleSince >= 0) {
			settleRestarts++;
			lastDrop = notReady(checks, waived);
			settleSince = -1;
		}
		if (!spec.covered()) {
			// Fixed mode ignores settle, minimum and maximum; it only reports the state on the
			// ending tick.
			if (elapsed < (long) spec.fixedSeconds() * 1_000_000_000L) return null;
			String reason = stable ? "the conditions held"
					: "not covered at the start: " + notReady(checks, waived);
			return finish(Ended.FIXED, nanos, "fixed " + spec.fixedSeconds() + " s; " +
					reason, waived, stable && waived.isEmpty());
		}
		// settleSince is set whenever stable is true here, so the difference is meaningful.
		if (stable && nanos - settleSince >=
				(long) spec.settleSeconds() * 1_000_000_000L &&
				elapsed >= (long) minSeconds * 1_000_000_000L) {
			String reason = checks.size() + " conditions held for " + spec.settleSeconds() +
					" s";
			if (!waived.isEmpty())
				reason += "; waived after their patience: " + notReady(checks, List.of());
			return finish(Ended.COVERED, nanos, reason, waived, waived.isEmpty());
		}
		// A stable window past the maximum keeps settling; it times out only if a condition drops.
		if (!stable && elapsed >= (long) spec.maxSeconds() * 1_000_000_000L) {
			return finish(Ended.TIMEOUT, nanos, "not covered after " + spec.maxSeconds() +
					" s: " + notReady(checks, waived), waived, false);
		}
		return null;
	}

	private Result finish(Ended ended, long nanos, String reason, List<String> waived,
			boolean held) {
		// Every waived name came from this tick's checks, so its log exists.
		for (String name : waived) conditions.get(name).waived = true;
		result = new Result(ended, nanos,
				round((nanos - beganNanos) / 1e9), reason,
				List.copyOf(waived), held);
		return result;
	}

	/** The window's end, null while it runs. */
	Result result() {
		return result;
	}

	/** Whether the covered window's settle is running. */
	boolean settling() {
		return settleSince >= 0;
	}

	/** The not-ready conditions with their details, for the reason strings. */
	private static String notReady(List<Check> checks, List<String> waived) {
		StringBuilder sb = new StringBuilder();
		for (Check check : checks) {
			if (check.ready() || waived.contains(check.name())) continue;
			if (!sb.isEmpty()) sb.append(", ");
			sb.append(check.name()).append(" (").append(check.detail()).append(')');
		}
		return sb.isEmpty() ? "none" : sb.toString();
	}

	/** The current conditions in one line. */
	String statusLine() {
		StringBuilder sb = new StringBuilder();
		for (Check check : lastChecks) {
			if (!sb.isEmpty()) sb.append("; ");
			String state = check.ready() ? "ready" : lastWaived.contains(check.name())
					? "waived" : "waiting";
			sb.append(check.name()).append(' ').append(state).append(" (")
					.append(check.detail()).append(')');
		}
		if (settleSince >= 0) sb.append(sb.isEmpty() ? "" : "; ").append("settling");
		return sb.isEmpty() ? "no conditions registered" : sb.toString();
	}

	/** The report's warmup section. */
	Map<String, Object> report() {
		Map<String, Object> section = new LinkedHashMap<>();
		section.put("mode", spec.covered() ? "covered" : "fixed");
		section.put("flag", spec.describe());
		if (spec.covered()) {
			section.put("settleSeconds", spec.settleSeconds());
			section.put("minSeconds", minSeconds);
			section.put("maxSeconds", spec.maxSeconds());
		} else {
			section.put("fixedSeconds", spec.fixedSeconds());
		}
		section.put("seconds", result == null ? null : result.seconds());
		section.put("ended", result == null ? null : result.ended().name().toLowerCase(Locale.ROOT));
		section.put("reason", result == null ? null : result.reason());
		section.put("coveredAfterSeconds", firstCoveredNanos < 0 ? null :
				round((firstCoveredNanos - beganNanos) / 1e9));
		section.put("settleRestarts", settleRestarts);
		section.put("lastSettleDrop", lastDrop);
		Map<String, Object> byName = new LinkedHashMap<>();
		conditions.forEach((name, log) -> {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("ready", log.ready);
			entry.put("detail", log.detail);
			entry.put("readyAfterSeconds", log.firstReadyNanos < 0 ? null :
					round((log.firstReadyNanos - beganNanos) / 1e9));
			entry.put("patienceSeconds", log.patienceSeconds);
			entry.put("waived", log.waived);
			if (log.failed) entry.put("checkFailed", true);
			byName.put(name, entry);
		});
		section.put("conditions", byName);
		return section;
	}

	private static double round(double value) {
		// One decimal place, e.g. 12.34 becomes 12.3.
		return Math.round(value * 10.0) / 10.0;
	}
}
