/*
 * Standard success messages for codes 200 to 206, each with a display text; the codes here
 * override the default 200 that SuccessMsg supplies, and isOk stays true.
 */
package shz.msg;

/**
 * 成功
 */
public enum Success implements SuccessMsg {
    // 200 ~ 206
    OK(200, "请求成功"),// 请求被服务器成功处理
    CREATED(201, "已创建"),// 服务器成功处理请求，并创建了新的资源
    ACCEPTED(202, "已接受"),// 请求被接受并处理但未完成
    NOT_AUTHORITATIVE(203, "非授权信息"),// 服务器已经成功处理请求，返回的信息可能是来自第三方的资源
    NO_CONTENT(204, "无内容"),// 服务器成功处理请求，未返回内容
    RESET(205, "重置内容"),// 请求成功，且未返回内容，客户端重置文档视图
    PARTIAL(206, "部分内容");// 服务器成功处理请求，但未返回的是整个资源

    private final int code;
    private final String msg;

    Success(int code, String msg) {
        this.code = code;
        this.msg = msg;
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
