package dev.alrarex.dev;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;
import com.sun.management.OperatingSystemMXBean;
import com.sun.management.ThreadMXBean;

import dev.alrarex.VoxelClient;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * Records the pauses of every collector from the JVM's notification feed on the
 * {@code GarbageCollectorMXBean}s, from {@link #start()} until {@link #close()}.
 *
 * <p>Each pause carries its own coordinates (the notification's {@link GcInfo} start and end,
 * in whole milliseconds since JVM start), mapped to {@code System.nanoTime} so
 * {@link GcPauseStats} can tell which frames a pause overlapped.
 *
 * <p>Process figures round out the picture: process cpu-seconds over the window (and their
 * average in busy cores), the allocation rate summed over all threads, the heap pools' usage
 * and peak, and the footprint of the process itself (physical footprint and resident size
 * from the macOS rusage call), read at the window's start and end.
 */
final class GcRecorder implements NotificationListener {

	/**
	 * Divisor for byte counts to MiB: 1024 × 1024.
	 */
	private static final double MIB = 1024.0 * 1024.0;

	/**
	 * Flavor argument for proc_pid_rusage; the size and the three offsets below describe the
	 * buffer layout for this flavor only.
	 */
	private static final int RUSAGE_INFO_V4 = 4;
	private static final long RUSAGE_INFO_V4_SIZE = 296;
	/**
	 * Byte offsets of 64-bit fields inside that buffer, read by processMemory.
	 */
	private static final long RI_RESIDENT_SIZE = 64;
	private static final long RI_PHYS_FOOTPRINT = 72;
	private static final long RI_LIFETIME_MAX_PHYS_FOOTPRINT = 240;

	/**
	 * Filled from the notification thread and read by report, so every access holds this list's
	 * lock.
	 */
	private final List<GcEvent> events = new ArrayList<>();
	private final List<NotificationEmitter> emitters = new ArrayList<>();
	private final List<String> collectors = new ArrayList<>();

	/** JVM start in epoch millis; GcInfo times are millis since then. */
	private final long jvmStartEpochMs = ManagementFactory.getRuntimeMXBean().getStartTime();

	/** Calibrated once: epoch millis to nanoTime, for wall-clock start and end stamps. */
	private final long epochToNanos = calibrateEpochToNanos();

	/**
	 * Null until beforeWindow runs; processReport then reports the starting footprint as null.
	 */
	private long[] memoryAtStart;
	private Sample windowStart;
	private Sample windowEnd;

	/** One window edge: wall clock, process cpu, and total bytes allocated by all threads. */
	private record Sample(long wallNanos, long cpuNanos, long allocatedBytes) {

		static Sample take() {
			long cpu = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
					.getProcessCpuTime();
			// -1 marks allocation counting as unsupported or disabled; processReport leaves out
			// the rate when either edge has it.
			long allocated = -1;
			if (ManagementFactory.getThreadMXBean() instanceof ThreadMXBean tm
					&& tm.isThreadAllocatedMemorySupported() && tm.isThreadAllocatedMemoryEnabled()) {
				allocated = tm.getTotalThreadAllocatedBytes();
			}
			return new Sample(System.nanoTime(), cpu, allocated);
		}
	}

	private GcRecorder() {
		for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
			collectors.add(bean.getName());
			// A collector that is not an emitter is still listed in the report, but its pauses are
			// never recorded.
			if (bean instanceof NotificationEmitter emitter) {
				emitter.addNotificationListener(this, null, null);
				emitters.add(emitter);
			}
		}
	}

	/** Installs one listener per collector; the caller owns close() for the whole run. */
	static GcRecorder start() {
		GcRecorder recorder = new GcRecorder();
		VoxelClient.LOGGER.info("Bench: recording GC notifications of {}", recorder.collectors);
		return recorder;
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {
		// Only garbage collection notifications are recorded.
		if (!"com.sun.management.gc.notification".equals(notification.getType())) return;
		// The user data of a GC notification is the CompositeData that this factory decodes.
		GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from(
				(CompositeData) notification.getUserData());
		GcInfo gc = info.getGcInfo();
		GcEvent event = new GcEvent(info.getGcName(), info.getGcAction(), info.getGcCause(),
				toNanos(gc.getStartTime()), toNanos(gc.getEndTime() + 1), gc.getDuration());
		synchronized (events) {
			events.add(event);
		}
	}

	/** Before the window: the footprint baseline, and the heap pools' peaks as of now. */
	void beforeWindow() {
		// The footprint baseline is taken before the peak reset, and before windowStart samples
		// cpu and allocation.
		memoryAtStart = processMemory();
		// Reset the heap pools' peaks so the reported peak covers the window.
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			// Invalid pools are skipped here and again in processReport, so the reset and the
			// summed peak cover the same pools.
			if (pool.getType() == MemoryType.HEAP && pool.isValid()) pool.resetPeakUsage();
		}
	}

	void windowStart() {
		windowStart = Sample.take();
	}

	void windowEnd() {
		windowEnd = Sample.take();
	}

	/**
	 * Detaches the listeners; report() calls it too, twice is harmless.
	 */
	void close() {
		for (NotificationEmitter emitter : emitters) {
			try {
				emitter.removeNotificationListener(this);
			} catch (ListenerNotFoundException ignored) {
				// Already gone; the close stays idempotent.
			}
		}
		emitters.clear();
	}

	/**
	 * The pause report over the measured window.
	 *
	 * @param windowStartNanos the window's first {@code System.nanoTime}
	 * @param frameNanos its frame walls (their sum is the window's length)
	 * @return the section for the report JSON
	 */
	Map<String, Object> report(long windowStartNanos, long[] frameNanos) {
		// Detach first so no event arrives after the copy below is taken.
		close();
		List<GcEvent> copy;
		synchronized (events) {
			copy = List.copyOf(events);
		}
		Map<String, Object> section = new LinkedHashMap<>();
		section.put("measure", "GarbageCollectorMXBean notifications; GcInfo start and end are"
				+ " whole milliseconds, a pause overlaps a frame when [start ms, end ms + 1)"
				+ " intersects it");
		section.put("collectors", List.copyOf(collectors));
		section.put("jvmArgs", ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
				.filter(GcRecorder::isMemoryArgument).toList());
		section.put("maxHeapMiB", Math.round(Runtime.getRuntime().maxMemory() / MIB));
		// The window ends at its start plus the sum of the frame walls. For example, start 10_000
		// with frames {16_000_000, 17_000_000} ends at 33_010_000.
		long windowEndNanos = windowStartNanos;
		for (long nanos : frameNanos) windowEndNanos += nanos;
		section.put("windowStartEpochMs", toEpochMillis(windowStartNanos));
		section.put("windowEndEpochMs", toEpochMillis(windowEndNanos));
		section.putAll(GcPauseStats.report(copy, windowStartNanos, frameNanos));
		section.put("process", processReport());
		logSummary(section);
		return section;
	}

	private Map<String, Object> processReport() {
		Map<String, Object> process = new LinkedHashMap<>();
		// The cpu and allocation figures need both edges; without them only heap and footprint are
		// reported.
		if (windowStart != null && windowEnd != null) {
			double seconds = (windowEnd.wallNanos - windowStart.wallNanos) / 1e9;
			double cpuSeconds = (windowEnd.cpuNanos - windowStart.cpuNanos) / 1e9;
			process.put("cpuSeconds", FrameStats.round(cpuSeconds, 2));
			// Average busy cores is cpu time over wall time, e.g. 12.5 cpu-seconds over 5 s gives
			// 2.5.
			process.put("cpuCoresAvg", FrameStats.round(cpuSeconds / seconds, 2));
			if (windowStart.allocatedBytes >= 0 && windowEnd.allocatedBytes >= 0) {
				process.put("allocatedMiBPerSec", FrameStats.round(
						(windowEnd.allocatedBytes - windowStart.allocatedBytes) / MIB / seconds, 1));
			}
		}
		long heapUsed = 0;
		long heapCommitted = 0;
		long heapPeak = 0;
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			if (pool.getType() != MemoryType.HEAP || !pool.isValid()) continue;
			MemoryUsage usage = pool.getUsage();
			heapUsed += usage.getUsed();
			heapCommitted += usage.getCommitted();
			// This sums each pool's own peak, and the peaks need not have happened at the same
			// moment.
			heapPeak += pool.getPeakUsage().getUsed();
		}
		process.put("heapUsedMiBAtEnd", Math.round(heapUsed / MIB));
		process.put("heapCommittedMiBAtEnd", Math.round(heapCommitted / MIB));
		process.put("heapPeakUsedMiB", Math.round(heapPeak / MIB));
		long[] memory = processMemory();
		// Index 1 is the physical footprint and index 0 the resident size, in the order
		// processMemory returns them.
		process.put("footprintMiBAtStart", memoryAtStart == null ? null : mib(memoryAtStart[1]));
		process.put("footprintMiBAtEnd", mib(memory[1]));
		process.put("maxFootprintMiB", mib(memory[2]));
		process.put("rssMiBAtEnd", mib(memory[0]));
		return process;
	}

	@SuppressWarnings("unchecked")
	private static void logSummary(Map<String, Object> section) {
		// Relies on GcPauseStats.report having put the "pauses" and "slowestOnePercent" maps into
		// the section.
		Map<String, Object> pauses = (Map<String, Object>) section.get("pauses");
		Map<String, Object> slowest = (Map<String, Object>) section.get("slowestOnePercent");
		VoxelClient.LOGGER.info("Bench GC: {} pauses (p50 {} ms, p99 {} ms, max {} ms,"
				+ " {} over {} ms), {} of the slowest {} frames overlap a pause; process {}",
				pauses.get("count"), pauses.get("p50Ms"), pauses.get("p99Ms"), pauses.get("maxMs"),
				pauses.get("over4Ms"), GcPauseStats.LONG_PAUSE_MS,
				slowest.get("withPause"), slowest.get("frames"), section.get("process"));
	}

	private static boolean isMemoryArgument(String arg) {
		// Matching "GC" anywhere also catches collector selection and tuning flags such as
		// -XX:+UseG1GC.
		return arg.startsWith("-Xmx") || arg.startsWith("-Xms") || arg.startsWith("-Xmn")
				|| arg.contains("GC") || arg.startsWith("-XX:G1") || arg.startsWith("-XX:Z")
				|| arg.startsWith("-XX:MaxRAM") || arg.startsWith("-XX:Soft");
	}

	/**
	 * GcInfo millis (elapsed since JVM start) to nanoTime via the epoch calibration; accurate
	 * to whole milliseconds.
	 */
	private long toNanos(long gcMillis) {
		// Example: for gcMillis 500, (jvmStartEpochMs + 500) ms becomes nanos, and the calibration
		// offset shifts the result onto the nanoTime scale.
		return (jvmStartEpochMs + gcMillis) * 1_000_000L + epochToNanos;
	}

	private long toEpochMillis(long nanos) {
		// floorDiv, because nanoTime values and the offset can be negative; plain division would
		// round toward zero there.
		return Math.floorDiv(nanos - epochToNanos, 1_000_000L);
	}

	/**
	 * Spins to the next System.currentTimeMillis tick so the offset to nanoTime, which carries
	 * no wall meaning of its own, is taken at a millisecond edge.
	 */
	private static long calibrateEpochToNanos() {
		long first = System.currentTimeMillis();
		long millis;
		while ((millis = System.currentTimeMillis()) == first) Thread.onSpinWait();
		// Offset such that epoch millis × 1e6 + offset gives nanoTime, taken right after the tick.
		return System.nanoTime() - millis * 1_000_000L;
	}

	private static Long mib(long bytes) {
		// Negative input is the -1 failure marker from processMemory and becomes null in the
		// report.
		return bytes < 0 ? null : Math.round(bytes / MIB);
	}

	/**
	 * {resident, physical footprint, lifetime peak footprint} of this process in bytes, via
	 * the macOS proc_pid_rusage call (RUSAGE_INFO_V4); -1 each off macOS or on any failure.
	 */
	static long[] processMemory() {
		long[] none = {-1, -1, -1};
		try (Arena arena = Arena.ofConfined()) {
			Linker linker = Linker.nativeLinker();
			MethodHandle proc_pid_rusage = linker.downcallHandle(
					linker.defaultLookup().find("proc_pid_rusage").orElseThrow(),
					FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT,
							ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
			// 8-byte alignment for the 64-bit reads.
			MemorySegment buffer = arena.allocate(RUSAGE_INFO_V4_SIZE, 8);
			// invokeExact needs the exact descriptor types, hence the int casts on the pid and the
			// result. A nonzero return counts as failure.
			if ((int) proc_pid_rusage.invokeExact((int) ProcessHandle.current().pid(),
					RUSAGE_INFO_V4, buffer) != 0) return none;
			return new long[] {
					buffer.get(ValueLayout.JAVA_LONG, RI_RESIDENT_SIZE),
					buffer.get(ValueLayout.JAVA_LONG, RI_PHYS_FOOTPRINT),
					buffer.get(ValueLayout.JAVA_LONG, RI_LIFETIME_MAX_PHYS_FOOTPRINT),
			};
		} catch (Throwable t) {
			// Also reached for the Throwable that invokeExact declares.
			return none;
		}
	}
}
