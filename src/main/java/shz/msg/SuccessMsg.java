package shz.msg;

/**
 * 成功消息
 */
public interface SuccessMsg extends Message {

    ////////////////////////////////////////// 生成 //////////////////////////////////////////

    @Override
    default boolean isOk() {
        return true;
    }

    @Override
    default int code() {
        // Defaults to 200 unless an implementer overrides it.
        return 200;
    }

    /**
     * 指定提示语
     *
     * @param msg {@link #msg()}
     * @return 成功消息
     */
    static SuccessMsg ok(String msg) {
        // The lambda supplies only msg(), so code() stays 200 and isOk() stays true.
        return () -> msg;
    }

}
