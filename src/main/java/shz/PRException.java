/*
 * A runtime exception that carries a FailureMsg. The of factories choose the message: an explicit
 * one wins, a PRException cause is returned unchanged, and otherwise FailureMsg.fail maps the
 * cause, with internal errors reusing one shared instance. exceptionCaught turns the exception
 * into a value for the caller, by default a failed Response.
 */
package shz;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import shz.msg.FailureMsg;
import shz.msg.ServerFailure;
import shz.msg.ServerFailureMsg;

public class PRException extends RuntimeException {

    private static final long serialVersionUID = -5471383639912386544L;

    protected final FailureMsg msg;

    protected PRException(FailureMsg msg, Throwable cause) {
        super(msg.msg(), cause);
        this.msg = msg;
    }

    protected static final PRException SERVER_ERROR = new PRException(ServerFailure.INTERNAL_ERROR, null);

    public static PRException of(FailureMsg msg, Throwable cause) {
        if (msg != null) return new PRException(msg, cause);

        if (cause instanceof PRException) return (PRException) cause;

        msg = FailureMsg.fail(cause);
        // For internal errors the shared SERVER_ERROR instance is returned, so the cause is not
        // attached.
        return msg == ServerFailure.INTERNAL_ERROR ? SERVER_ERROR : new PRException(msg, cause);
    }

    public static PRException of(FailureMsg msg) {
        return of(msg, null);
    }

    public static PRException of(Throwable cause) {
        return of(null, cause);
    }

    public static PRException of() {
        return of(null, null);
    }

    public final FailureMsg msg() {
        return msg;
    }

    protected static final PRException IMPOSSIBLE = new PRException(ServerFailure.INTERNAL_ERROR, new Error("impossible!"));
    public static PRException impossible() {
        return IMPOSSIBLE;
    }

    public static void requireNon(boolean condition, FailureMsg msg) {
        if (condition) throw of(msg);
    }

    public static void requireNon(boolean condition, Supplier<FailureMsg> msg) {
        // The supplier is called only when the condition holds; a null supplier falls back to the
        // of path without a message.
        if (condition) throw of(msg == null ? null : msg.get());
    }

    public final <T> T exceptionCaught(Consumer<PRException> consumer, Function<FailureMsg, T> mapper) {
        consumer.accept(this);
        // The consumer sees the exception first; then any server message carrying the
        // internal-error code is replaced by the INTERNAL_ERROR constant before mapping.
        return mapper.apply(msg instanceof ServerFailureMsg && msg.code() == ServerFailure.INTERNAL_ERROR.code() ? ServerFailure.INTERNAL_ERROR : msg);
    }

    public final Response<Void> exceptionCaught(Consumer<PRException> consumer) {
        return exceptionCaught(consumer, Response::fail);
    }
}
