package shz.msg;

/**
 * 消息
 */
public interface Message {

    /**
     * @return 是否成功
     */
    boolean isOk();

    /**
     * @return 状态码
     */
    int code();

    /**
     * @return 提示信息
     */
    String msg();

}
