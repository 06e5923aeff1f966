package shz.msg;

import shz.Help;
import shz.PRException;

/**
 * 服务端失败消息
 */
public interface ServerFailureMsg extends FailureMsg {

    @Override
    default int code() {
        return 500;
    }

    /**
     * 指定提示语
     *
     * @param msg {@link #msg()}
     * @return 服务端失败消息
     */
    static ServerFailureMsg fail(String msg) {
        // The lambda supplies msg(), so the result still answers 500 through the default code().
        return () -> msg;
    }

    /**
     * 条件成立时 以格式化的提示语抛出异常
     *
     * @param condition 条件
     * @param format    提示语格式
     * @param args      格式参数
     */
    static void requireNon(boolean condition, String format, Object... args) {
        // When the condition is false nothing is formatted or built.
        if (condition)
            throw PRException.of(fail(Help.format(format, args)));
    }

}
