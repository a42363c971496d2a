package dev.alrarex.render.vitrail.spirv;

/** Formats a refusal message, appending the first stack frame of its cause
 *  when there is one. */
public final class RefusalText {
    private RefusalText() {
    }

    public static String of(Exception refused) {
        // A null message becomes the text "null". A cause with no recorded frames adds nothing.
        String message = String.valueOf(refused.getMessage());
        Throwable cause = refused.getCause();
        if (cause == null) return message;
        StackTraceElement[] frames = cause.getStackTrace();
        return frames.length == 0 ? message : message + " [at " + frames[0] + "]";
    }
}
