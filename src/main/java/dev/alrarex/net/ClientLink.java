package dev.alrarex.net;

import java.util.function.Consumer;

/**
 * Drives the client's LOD conversation: hello on login, activation when the
 * server welcomes it, the LOD messages that follow, and the fallback states.
 *
 * <p>A refusal, a bye, or a protocol error all land in a final state until
 * the next login.</p>
 */
public final class ClientLink {
	public enum State {
		IDLE,
		/** integrated server: geometry is built in-process */
		SINGLEPLAYER,
		/** the server has no LOD support: local-only */
		UNSUPPORTED,
		/** server LODs are off in the settings */
		OFF,
		HELLO_SENT,
		ACTIVE,
		/** the server refused the hello */
		REFUSED,
		/** bye from either side, or a protocol violation */
		CLOSED
	}

	public interface Listener {
		default void welcome(LodMessage.Welcome welcome) {}
		default void tiles(LodMessage.Tiles tiles) {}
		default void changed(LodMessage.Changed changed) {}
		default void limits(LodMessage.LimitsUpdate update) {}
		/** enters a local-only or closed state; reason is user-facing */
		default void fallback(State state, String reason) {}
	}

	private final Consumer<byte[]> transport;
	private final Listener listener;
	private State state=State.IDLE;
	private LodMessage.Welcome welcome;
	private String reason="";
	private long received;
	private long dropped;

	public ClientLink(Consumer<byte[]> transport, Listener listener){
		this.transport=transport;
		this.listener=listener;
	}

	/** Decides the path for this login and sends the hello when it has one. */
	public void connected(boolean singleplayer, boolean serverListens,
			boolean enabled, int radiusChunks, int rateKiBps){
		// Clears the old welcome so current() drops stale session messages until a new Welcome
		// arrives.
		welcome=null;
		if(singleplayer)
			fallback(State.SINGLEPLAYER,
				"singleplayer: LODs are built in-process");
		else if(!enabled)
			fallback(State.OFF, "server LODs are off in the settings");
		else if(!serverListens)
			fallback(State.UNSUPPORTED,
				"the server has no LOD support; LODs come from received chunks only");
		else{
			state=State.HELLO_SENT;
			reason="";
			transport.accept(LodCodec.encode(new LodMessage.Hello(
				LodProtocol.MIN_VERSION, LodProtocol.MAX_VERSION, LodProtocol.TILE_FORMAT_LOOKS, LodProtocol.MAX_MIXTURE,
				radiusChunks, rateKiBps)));
		}
	}

	public void disconnected(){
		// Does not notify the listener, and received and dropped keep counting across logins.
		state=State.IDLE;
		welcome=null;
		reason="";
	}

	public void receive(byte[] bytes){
		// Outside HELLO_SENT and ACTIVE, bytes are counted as dropped without decoding. After a
		// refusal, a bye or an error, nothing is processed until the next connected call.
		if(state!=State.HELLO_SENT&&state!=State.ACTIVE){
			dropped++;
			return;
		}
		LodMessage message;
		try{
			message=LodCodec.decodeClientbound(bytes);
		}catch(ProtocolException error){
			// A decode failure closes the link and is not counted in received.
			end(State.CLOSED, "protocol error from the server: "
				+error.getMessage());
			return;
		}
		received++;
		switch(message){
			case LodMessage.Welcome w->{
				// Only protocol 4 is accepted; any other chosen version closes the link.
				if(w.version()<LodProtocol.MIN_VERSION
					||w.version()>LodProtocol.MAX_VERSION){
					end(State.CLOSED,
						"the server chose protocol "+w.version());
					return;
				}
				welcome=w;
				state=State.ACTIVE;
				reason="";
				listener.welcome(w);
			}
			case LodMessage.Refuse r->end(State.REFUSED,
				"server refused: "+named(r)+" (server protocol "
				+r.serverMin()+"-"+r.serverMax()+")");
			case LodMessage.Bye b->end(State.CLOSED,
				"server ended the LOD session: "+b.reason());
			// Session messages that arrive before the Welcome are dropped, because current()
			// requires ACTIVE.
			case LodMessage.Tiles t->{
				if(current(t.session())) listener.tiles(t);
			}
			case LodMessage.Changed c->{
				if(current(c.session())) listener.changed(c);
			}
			case LodMessage.LimitsUpdate u->{
				if(current(u.session())) listener.limits(u);
			}
			default->end(State.CLOSED, "unexpected message kind "
				+message.kind());
		}
	}

	/** Accepts only messages of the active session; others are dropped. */
	private boolean current(int session){
		// The session must match the one from the accepted Welcome.
		if(state==State.ACTIVE&&welcome!=null
			&&welcome.session()==session)
			return true;
		dropped++;
		return false;
	}

	public void bye(String why){
		// A Bye is sent only if a hello went out. end still runs in every state, so the link
		// always moves to CLOSED and the listener is told.
		if(state==State.ACTIVE||state==State.HELLO_SENT)
			transport.accept(LodCodec.encode(
				new LodMessage.Bye(false, why)));
		end(State.CLOSED, why);
	}

	private void end(State next, String why){
		welcome=null;
		fallback(next, why);
	}

	private void fallback(State next, String why){
		// State and reason are set before the listener runs, so the listener can read them back.
		state=next;
		reason=why;
		listener.fallback(next, why);
	}

	// A version refusal names which side needs an update; any other refusal
	// shows the server's detail text.
	private static String named(LodMessage.Refuse refuse){
		return switch(refuse.reason()){
			// Reason 1 names the side that is behind. A server maximum below 4 means the server is
			// older; otherwise the client is.
			case LodMessage.Refuse.VERSION -> refuse.serverMax()
				<LodProtocol.MIN_VERSION
				? "the server's mod is older and needs an update"
				: "this client's mod is older and needs an update";
			default -> refuse.detail();
		};
	}

	public State state(){ return state; }
	public LodMessage.Welcome welcome(){ return welcome; }
	public String reason(){ return reason; }
	public long received(){ return received; }
	public long dropped(){ return dropped; }

	/** One line for the settings screen. */
	public String statusLine(){
		return switch(state){
			case IDLE -> "LOD server: not connected";
			case HELLO_SENT -> "LOD server: waiting for the server's answer";
			// welcome is never null here, because only a Welcome sets ACTIVE, and it sets welcome
			// first.
			case ACTIVE -> "LOD server: protocol "+welcome.version()
				+", "+"world "+welcome.worldId()+", "+welcome.dimension()
				+", session "+welcome.session()+", up to "
				+welcome.limits().maxRadiusChunks()+" chunks";
			default -> "LOD server: "+reason;
		};
	}
}
