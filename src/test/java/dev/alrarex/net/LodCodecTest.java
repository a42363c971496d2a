/*
 * Exercises LodCodec on one sample of each message kind for both directions. Each sample must
 * survive an encode and decode round trip and must be refused by the decoder for the other
 * direction. Every truncated prefix of an encoding must raise ProtocolException, and a set of
 * malformed or oversized inputs must be refused. The encoder must reject negative numbers and
 * overlong strings. A final test drives ClientLink through its hello and closes the link when the
 * Welcome carries another protocol version.
 */
package dev.alrarex.net;

import dev.alrarex.lod.TileKey;
import dev.alrarex.net.LodMessage.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LodCodecTest {
    /**
     * Lets the two static decode methods be used as values while still throwing the checked
     * ProtocolException.
     */
    private interface Decoder {
        LodMessage decode(byte[] data) throws ProtocolException;
    }

    private static final Decoder SERVERBOUND = LodCodec::decodeServerbound;
    private static final Decoder CLIENTBOUND = LodCodec::decodeClientbound;

    /**
     * NEAR is a level-0 key and FAR a level-9 key, so keys at both ends of the levels are covered.
     */
    private static final TileKey NEAR = new TileKey(0, -1, 5);
    private static final TileKey FAR = new TileKey(9, -919, 918);
    private static final Limits LIMITS = new Limits(64, 4096, 40, 2048, true, false);

    /**
     * Bye appears in both lists because either side can send it.
     */
    private static final List<LodMessage> SERVERBOUND_MESSAGES = List.of(
            new Hello(4, 4, 1, 8, 32, 300),
            new Want(7, List.of(new WantEntry(NEAR, 0, true, 0), new WantEntry(FAR, 1 << 20, false, -2L))),
            new Cancel(7, List.of(NEAR, FAR)),
            new Rate(7, 512),
            new Bye(false, "left the world"));

    private static final List<LodMessage> CLIENTBOUND_MESSAGES = List.of(
            new Welcome(4, "wörld-1", 0x8000_0000_0000_0001L, "minecraft:overworld", 7, LIMITS),
            new Refuse(1, "old", 4, 4),
            new Tiles(7, new byte[] {1, 2, 3}, List.of(
                    TileEntry.tile(NEAR, true, Long.MIN_VALUE, new byte[] {9, 8}),
                    TileEntry.unchanged(FAR, 42),
                    TileEntry.unavailable(NEAR, 4, 30_000))),
            new Changed(7, List.of(FAR)),
            new LimitsUpdate(7, new Limits(8, 1, 2, 3, false, true)),
            new Bye(true, "server stopping"));

    /** Tiles carries arrays, which records compare by identity. */
    private static Object comparable(LodMessage m) {
        if (!(m instanceof Tiles t)) return m;
        // Records and definition arrays are turned into strings, so equal contents compare equal.
        List<Object> parts = new ArrayList<>(List.of(t.session(), Arrays.toString(t.definitions())));
        for (TileEntry e : t.entries()) {
            // A null record becomes "", which lets entries without a record be compared.
            parts.add(List.of(e.key(), e.status(), e.provisional(), e.hash(), e.reason(), e.retryMillis(),
                    e.record() == null ? "" : Arrays.toString(e.record())));
        }
        return parts;
    }

    @Test
    void everyKindRoundTripsAndTheOtherDirectionIsRefused() throws ProtocolException {
        for (LodMessage m : SERVERBOUND_MESSAGES) {
            byte[] bytes = LodCodec.encode(m);
            // The same bytes must decode in one direction and be refused in the other.
            assertEquals(m, LodCodec.decodeServerbound(bytes));
            assertThrows(ProtocolException.class, () -> LodCodec.decodeClientbound(bytes), m.toString());
        }
        for (LodMessage m : CLIENTBOUND_MESSAGES) {
            byte[] bytes = LodCodec.encode(m);
            assertEquals(comparable(m), comparable(LodCodec.decodeClientbound(bytes)));
            assertThrows(ProtocolException.class, () -> LodCodec.decodeServerbound(bytes), m.toString());
        }
    }

    @Test
    void everyTruncationIsAProtocolError() {
        // Checks are collected first, so assertAll reports every failing prefix instead of
        // stopping at the first.
        List<Executable> checks = new ArrayList<>();
        for (LodMessage m : SERVERBOUND_MESSAGES) checks.addAll(prefixes(m, SERVERBOUND));
        for (LodMessage m : CLIENTBOUND_MESSAGES) checks.addAll(prefixes(m, CLIENTBOUND));
        assertAll(checks);
    }

    private static List<Executable> prefixes(LodMessage m, Decoder decoder) {
        byte[] bytes = LodCodec.encode(m);
        List<Executable> checks = new ArrayList<>();
        // Prefix lengths run from 0 to one short of the full encoding, so the empty input is
        // included.
        for (int n = 0; n < bytes.length; n++) {
            byte[] prefix = Arrays.copyOf(bytes, n);
            checks.add(() -> assertThrows(ProtocolException.class, () -> decoder.decode(prefix),
                    m.kind() + " cut to " + prefix.length));
        }
        return checks;
    }

    @Test
    void malformedOrOversizedInputIsRefused() {
        byte[] rate = LodCodec.encode(new Rate(1, 1));
        // A valid Rate followed by one extra zero byte.
        byte[] trailing = Arrays.copyOf(rate, rate.length + 1);
        // These hand-built inputs start with the message's KIND byte, and each must be refused.
        byte[] negativeVarint = {Rate.KIND, 1, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x08};
        byte[] level10 = {Cancel.KIND, 1, 1, 10, 0, 0};
        byte[] outsideWorld = LodCodec.encode(new Cancel(1, List.of(new TileKey(0, 470_286, 0))));
        // 1025 keys in a single Cancel message.
        byte[] tooManyKeys = LodCodec.encode(new Cancel(1, Collections.nCopies(1025, NEAR)));
        byte[] unknownWantFlag = {Want.KIND, 1, 1, 0, 0, 0, 0, 4};
        byte[] unknownStatus = {Tiles.KIND, 1, 0, 1, 0, 0, 0, 3};
        // The encoder accepts a record one byte over MAX_RECORD_BYTES, and only the decoder is
        // expected to refuse it.
        byte[] recordTooBig = LodCodec.encode(new Tiles(1, null,
                List.of(TileEntry.tile(NEAR, false, 1, new byte[LodProtocol.MAX_RECORD_BYTES + 1]))));
        byte[] record = new byte[LodProtocol.MAX_RECORD_BYTES];
        // The definitions and both records are each exactly at their own limit, so only the total
        // size of the message can cause the refusal.
        byte[] oversize = LodCodec.encode(new Tiles(1, new byte[LodProtocol.MAX_DEFINITION_BYTES], List.of(
                TileEntry.tile(NEAR, false, 1, record), TileEntry.tile(FAR, false, 2, record))));
        assertAll(
                refused(SERVERBOUND, trailing),
                refused(SERVERBOUND, negativeVarint),
                refused(SERVERBOUND, level10),
                refused(SERVERBOUND, outsideWorld),
                refused(SERVERBOUND, tooManyKeys),
                refused(SERVERBOUND, unknownWantFlag),
                refused(CLIENTBOUND, unknownStatus),
                refused(CLIENTBOUND, recordTooBig),
                refused(CLIENTBOUND, oversize));
    }

    private static Executable refused(Decoder decoder, byte[] bytes) {
        return () -> assertThrows(ProtocolException.class, () -> decoder.decode(bytes));
    }

    @Test
    void encoderRefusesNegativeNumbersAndLongStrings() {
        assertThrows(IllegalArgumentException.class, () -> LodCodec.encode(new Rate(1, -1)));
        // A reason of 129 characters, each outside ASCII.
        assertThrows(IllegalArgumentException.class, () -> LodCodec.encode(new Bye(false, "é".repeat(129))));
    }

    @Test
    void clientLinkClosesOnAnotherProtocolVersion() throws ProtocolException {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        List<ClientLink.State> fallbacks = new ArrayList<>();
        List<Welcome> welcomes = new ArrayList<>();
        // Every frame the link sends is appended to sent, and the listener records welcome and
        // fallback callbacks.
        ClientLink link = new ClientLink(sent::writeBytes, new ClientLink.Listener() {
            @Override public void welcome(Welcome welcome) { welcomes.add(welcome); }
            @Override public void fallback(ClientLink.State state, String reason) { fallbacks.add(state); }
        });
        link.connected(false, true, true, 32, 0);
        // Connecting must send one Hello at once, which the test decodes and compares field by
        // field.
        assertEquals(new Hello(4, 4, 1, 8, 32, 0), LodCodec.decodeServerbound(sent.toByteArray()));
        assertEquals(ClientLink.State.HELLO_SENT, link.state());

        // The Welcome's first field is 5, while the Hello sent 4. The link must close, report one
        // fallback and keep no welcome.
        link.receive(LodCodec.encode(new Welcome(5, "w", 1, "d", 7, LIMITS)));
        assertEquals(ClientLink.State.CLOSED, link.state());
        assertEquals(List.of(ClientLink.State.CLOSED), fallbacks);
        assertEquals(List.of(), welcomes);
        assertNull(link.welcome());
    }
}
