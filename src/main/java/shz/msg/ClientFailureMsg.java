package shz.msg;

/**
 * 客户端失败消息
 */
public interface ClientFailureMsg extends FailureMsg {
}
