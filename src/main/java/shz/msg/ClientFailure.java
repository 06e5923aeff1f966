/*
 * Client-side failure messages, each pairing a numeric code with a display text exposed through
 * code() and msg(). Constants declared with a text only take code 400 through the one-argument
 * constructor, so several distinct failures share that code and differ only by constant and text.
 */
package shz.msg;

/**
 * 客户端错误
 */
public enum ClientFailure implements ClientFailureMsg {
    BAD_REQUEST(400, "错误请求"),//  请求语法错误，服务器无法理解此类客户端请求
    UNAUTHORIZED(401, "身份未认证"),//  请求要求用户的身份认证
    /**
     * Code 402 carries only a placeholder text.
     */
    PAYMENT_REQUIRED(402, "保留"),
    FORBIDDEN(403, "拒绝访问"),//  服务器理解请求客户端的请求，但是拒绝执行此请求
    NOT_FOUND(404, "资源不存在"),//  服务器无法根据客户端的请求找到资源（网页）
    BAD_METHOD(405, "请求方法被禁用"),//  客户端请求中的方法被禁止
    NOT_ACCEPTABLE(406, "不支持的内容特性"),//  服务器无法根据客户端请求的内容特性完成请求
    PROXY_AUTH(407, "代理身份未认证"),//  请求要求代理的身份认证
    CLIENT_TIMEOUT(408, "发送超时"),//  服务器等候客户端发送的请求时间过长，超时
    CONFLICT(409, "请求冲突"),//  服务器完成客户端的PUT请求时可能返回此代码
    GONE(410, "资源被永久删除"),//  客户端请求的资源已经不存在。410不同于404，如果资源以前有现在被永久删除了可使用410代码，网站设计人员可通过301代码指定资源的新位置
    LENGTH_REQUIRED(411, "缺少Content-Length"),//  服务器无法处理客户端发送的不带Content-Length的请求信息
    PRECON_FAILED(412, "请求信息先决条件错误"),//  客户端请求信息的先决条件错误
    ENTITY_TOO_LARGE(413, "请求实体过大"),//  由于请求的实体过大，服务器无法处理，因此拒绝请求。为防止客户端的连续请求，服务器可能会关闭连接。如果只是服务器暂时无法处理，则会包含一个Retry-After的响应信息
    REQ_TOO_LONG(414, "请求URI过长"),//  请求的URI过长（URI通常为网址），服务器无法处理
    UNSUPPORTED_TYPE(415, "不支持的媒体格式"),//  服务器无法处理请求附带的媒体格式
    TOO_MANY_REQUESTS(429, "服务器繁忙，请稍后再试"),//  - 客户端请求过多
    /**
     * From here on the constants have no code of their own and report 400.
     */
    MISSING_ID("缺少id"),
    MISSING_BODY("缺少数据"),
    RPC_MISSING_CLASS_NAME_OR_METHOD_NAME("RPC调用缺少类名或方法名"),
    MISSING_TOKEN("缺少token"),
    INVALID_TOKEN("无效token"),
    MISSING_SIGNATURE("缺少签名"),
    INVALID_SIGNATURE("无效签名");

    private final int code;
    private final String msg;

    ClientFailure(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Delegates to the two-argument constructor with code 400.
     */
    ClientFailure(String msg) {
        this(400, msg);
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
