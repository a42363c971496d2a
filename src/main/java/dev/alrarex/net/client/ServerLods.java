package dev.alrarex.net.client;

import dev.alrarex.net.ClientLink;

/**
 * Whether the joined world's LODs come from its server, so the renderer knows when to start the
 * local LOD engine.
 *
 * <ul>
 *   <li>{@link #SERVED} — the session is active: stream from the server;</li>
 *   <li>{@link #PENDING} — the handshake is still under way and less than {@link #PENDING_NANOS}
 *       have passed since joining: keep the local engine off for now;</li>
 *   <li>{@link #NOT_SERVED} — anything else: use the local engine.</li>
 * </ul>
 */
public enum ServerLods {
	PENDING,
	SERVED,
	NOT_SERVED;

	/** How long after joining an unanswered handshake still counts as pending. */
	public static final long PENDING_NANOS = 3_000_000_000L;

	/**
	 * Computes the decision for the joined world.
	 *
	 * @param state the session's state, or {@code null} before one exists
	 * @param enabled whether server LODs may be used at all
	 * @param sinceJoinNanos nanos since joining
	 */
	public static ServerLods decide(ClientLink.State state, boolean enabled, long sinceJoinNanos) {
		// With no state, or server LODs disabled, the elapsed time does not matter.
		if(state == null || !enabled) return NOT_SERVED;
		// The switch has no default, so adding a ClientLink.State fails to compile until it is
		// handled here.
		return switch(state) {
			case ACTIVE -> SERVED;
			case HELLO_SENT, IDLE ->
					sinceJoinNanos >= 0 && sinceJoinNanos < PENDING_NANOS ? PENDING : NOT_SERVED;
			case SINGLEPLAYER, UNSUPPORTED, OFF, REFUSED, CLOSED -> NOT_SERVED;
		};
	}
}
