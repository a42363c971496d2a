/*
 * Parses a vertex and a fragment SPIR-V module, asks VertexProof which position output locations
 * of the vertex stage are trusted, and passes those to CoverageAnalysis, which rewrites the
 * fragment module and reports the statistics. Every failure along the way leaves as a Refused, so
 * callers handle a single checked exception.
 */
package dev.alrarex.render.vitrail.spirv;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Set;

/**
 * Rewrites a fragment shader's coverage after proving which position outputs of the vertex stage
 * can be trusted. Anything that cannot be proven is refused.
 */
public final class ScreenCoverage {
    public enum Mode {
        TERRAIN,
        LOD,
        TRANSLUCENT
    }

    public record Stats(Mode mode, int killsBefore, int killsAfter, int coverageRewrites) {

    }

    public record Result(byte[] fragment, Stats stats) {

    }

    public static final class Refused extends Exception {
        Refused(String reason) {
            // Suppression and stack-trace capture are both turned off, so a Refused carries no
            // stack trace of its own and is cheap to throw.
            super(reason, null, false, false);
        }

        Refused(String reason, Throwable cause) {
            super(reason, cause, false, false);
        }
    }

    private ScreenCoverage() {}

    public static Result apply(ByteBuffer vertex, ByteBuffer fragment, Mode mode) throws Refused {
        Objects.requireNonNull(mode, "mode");
        try {
            SpirvModule vertexModule = SpirvModule.parse(vertex);
            SpirvModule module = SpirvModule.parse(fragment);
            Set<Integer> allowedPositions = new VertexProof(
                vertexModule, mode == Mode.TRANSLUCENT ? Mode.TERRAIN : mode
            ).trustedPositionLocations();
            if (allowedPositions.isEmpty())
                throw new Refused("vertex stage has no proven position output");
            return new CoverageAnalysis(module, mode, allowedPositions).run();
        } catch (Refused refused) {
            throw refused;
        } catch (IllegalArgumentException malformed) {
            // Malformed input surfaces as IllegalArgumentException, and String.valueOf turns a
            // null message into the text "null".
            throw new Refused(String.valueOf(malformed.getMessage()), malformed);
        } catch (RuntimeException | StackOverflowError error) {
            // StackOverflowError is caught as well, so runaway recursion in the proof or analysis
            // becomes a refusal rather than an Error.
            throw new Refused("screen coverage failed internally: " + error, error);
        }
    }
}
