/*
 * Failure side of the message type: isOk is always false, and the static fail methods build
 * failures either from an explicit code and text or by mapping a Throwable onto a ServerFailure
 * constant. requireNon lets any failure be thrown as a PRException when a condition holds.
 */
package shz.msg;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import shz.PRException;
import shz.Validator;

/**
 * 失败消息
 */
public interface FailureMsg extends Message {

    ////////////////////////////////////////// 生成 //////////////////////////////////////////

    @Override
    default boolean isOk() {
        return false;
    }

    /**
     * 指定信息
     *
     * @param code {@link #code()}
     * @param msg  {@link #msg()}
     * @return 失败消息 failure
     */
    static FailureMsg fail(int code, String msg) {
        // Anonymous implementation capturing code and msg; any code is accepted and isOk still
        // reports false.
        return new FailureMsg() {

            @Override
            public final int code() {
                return code;
            }

            @Override
            public final String msg() {
                return msg;
            }
        };
    }

    /**
     * 解析异常 构造提示消息
     *
     * @param cause 异常
     * @return 响应消息
     */
    @SuppressWarnings("SpellCheckingInspection")
    static FailureMsg fail(Throwable cause) {
        // A null cause maps to the generic internal error with code 500.
        if (cause == null)
            return ServerFailure.INTERNAL_ERROR;
        // Reflective calls wrap the real exception, so one level of wrapping is removed before
        // matching.
        if (cause instanceof InvocationTargetException)
            cause = ((InvocationTargetException) cause).getTargetException();
        // A PRException already carries its message, which is returned as is.
        if (cause instanceof PRException)
            return ((PRException) cause).msg();
        // Order matters: subclasses are tested before their parents, IllegalThreadStateException
        // and NumberFormatException before IllegalArgumentException, and the array and string
        // index exceptions before IndexOutOfBoundsException; swapping them would yield the broader
        // message.
        if (cause instanceof IllegalThreadStateException)
            return ServerFailure.IllegalThreadStateException;
        if (cause instanceof NumberFormatException)
            return ServerFailure.NumberFormatException;
        if (cause instanceof IllegalArgumentException)
            return ServerFailure.IllegalArgumentException;
        if (cause instanceof SecurityException)
            return ServerFailure.SecurityException;
        if (cause instanceof UnsupportedOperationException)
            return ServerFailure.UnsupportedOperationException;
        if (cause instanceof IllegalAccessException)
            return ServerFailure.IllegalAccessException;
        if (cause instanceof IllegalStateException)
            return ServerFailure.IllegalStateException;
        if (cause instanceof ClassNotFoundException)
            return ServerFailure.ClassNotFoundException;
        if (cause instanceof CloneNotSupportedException)
            return ServerFailure.CloneNotSupportedException;
        if (cause instanceof InstantiationException)
            return ServerFailure.InstantiationException;
        if (cause instanceof InterruptedException)
            return ServerFailure.InterruptedException;
        if (cause instanceof NoSuchFieldException)
            return ServerFailure.NoSuchFieldException;
        if (cause instanceof NoSuchMethodException)
            return ServerFailure.NoSuchMethodException;
        if (cause instanceof ArithmeticException)
            return ServerFailure.ArithmeticException;
        if (cause instanceof ArrayIndexOutOfBoundsException)
            return ServerFailure.ArrayIndexOutOfBoundsException;
        if (cause instanceof ArrayStoreException)
            return ServerFailure.ArrayStoreException;
        if (cause instanceof ClassCastException)
            return ServerFailure.ClassCastException;
        if (cause instanceof IllegalMonitorStateException)
            return ServerFailure.IllegalMonitorStateException;
        if (cause instanceof StringIndexOutOfBoundsException)
            return ServerFailure.StringIndexOutOfBoundsException;
        if (cause instanceof IndexOutOfBoundsException)
            return ServerFailure.IndexOutOfBoundsException;
        if (cause instanceof NegativeArraySizeException)
            return ServerFailure.NegativeArraySizeException;
        // A timeout maps to the 504 gateway timeout failure.
        if (cause instanceof TimeoutException)
            return ServerFailure.GATEWAY_TIMEOUT;
        // Unmatched causes fall back to their own message when it is not blank.
        if (Validator.nonBlank(cause.getMessage()))
            return ServerFailureMsg.fail(cause.getMessage());
        // Without a usable message, the stack trace frames, one per line, become the text.
        return ServerFailureMsg.fail(Arrays.stream(cause.getStackTrace()).map(Object::toString).collect(Collectors.joining("\n")));
    }

    ////////////////////////////////////////// 功能 //////////////////////////////////////////

    /**
     * 条件成立时 以此消息抛出异常
     *
     * @param condition 条件
     */
    default void requireNon(boolean condition) {
        // Throws when the condition is true and returns normally otherwise, e.g. requireNon(id ==
        // null).
        if (condition)
            throw PRException.of(this);
    }

}
