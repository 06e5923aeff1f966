/*
 * Immutable code and message pair. The private constructor makes fail the only way to create one
 * here.
 */
package shz;

import shz.msg.FailureMsg;

/**
 * 响应
 *
 * @param <T> 数据类型
 */
public final class Response<T> {
    private final int code;
    private final String msg;

    private Response(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * 失败响应
     *
     * @param msg 失败消息
     * @return 响应
     */
    public static <T> Response<T> fail(FailureMsg msg) {
        // msg must not be null; its code and text are read once at creation.
        return new Response<>(msg.code(), msg.msg());
    }

    public int code() {
        return code;
    }

    public String msg() {
        return msg;
    }
}
