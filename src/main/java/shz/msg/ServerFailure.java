/*
 * Server-side failure messages pairing a code with a display text. The first six use their own 5xx
 * codes; the rest are named after the standard exceptions that FailureMsg.fail maps onto them and
 * take 500 through the one-argument constructor.
 */
package shz.msg;

/**
 * 服务端错误
 */
public enum ServerFailure implements ServerFailureMsg {
    // 500 ~ 505
    INTERNAL_ERROR(500, "服务器错误"),// 服务器内部错误，无法完成请求
    NOT_IMPLEMENTED(501, "不支持请求的功能"),// 服务器不支持请求的功能，无法完成请求
    BAD_GATEWAY(502, "服务器异常"),// 作为网关或者代理工作的服务器尝试执行请求时，从上游服务器接收到无效的响应
    UNAVAILABLE(503, "服务器维护中"),// 由于超载或系统维护，服务器暂时的无法处理客户端的请求。延时的长度可包含在服务器的Retry-After头信息中
    GATEWAY_TIMEOUT(504, "服务器繁忙"),// 充当网关或代理的服务器，未及时从远端服务器获取请求
    VERSION(505, "不支持的HTTP协议版本"),// 服务器不支持请求的HTTP协议的版本，无法完成处理
    /**
     * Constants from here use the one-argument constructor and report 500, so they are told apart
     * only by constant and text.
     */
    IllegalThreadStateException("线程非法调用"),
    NumberFormatException("字符串无法转换为数值类型"),
    IllegalArgumentException("不合法或不正确的参数"),
    SecurityException("非法侵犯"),
    UnsupportedOperationException("不支持的操作请求"),
    IllegalAccessException("拒绝访问"),
    IllegalStateException("非法调用"),
    ClassNotFoundException("找不到此类"),
    CloneNotSupportedException("此类不支持克隆"),
    InstantiationException("接口或抽象类无法实例化"),
    InterruptedException("线程被中断"),
    NoSuchFieldException("请求的变量不存在"),
    NoSuchMethodException("请求的方法不存在"),
    ArithmeticException("异常的运算条件"),
    ArrayIndexOutOfBoundsException("数组索引超出范围"),
    ArrayStoreException("错误类型"),
    ClassCastException("不是实例的子类"),
    IllegalMonitorStateException("线程没有指定监视器"),
    StringIndexOutOfBoundsException("字符串索引为负，或者超出大小"),
    IndexOutOfBoundsException("索引超出范围"),
    NegativeArraySizeException("数组大小不能为负数"),
    RPC_MISSING_INSTANCE("RPC调用缺少实例");

    private final int code;
    private final String msg;

    ServerFailure(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Delegates with the default code 500.
     */
    ServerFailure(String msg) {
        this(500, msg);
    }

    @Override
    public int code() {
        return code;
    }

    @Override
    public String msg() {
        return msg;
    }
}
