package shz.model;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import shz.PRException;

/**
 * 请求-响应模型
 *
 * @param <T> 数据类型
 */
public final class SyncRequest<T> {

    /**
     * 响应数据
     */
    private volatile T response;
    /**
     * Released exactly once, by the winning reach call or by the waiter that times out.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * 状态 0：初始 1：等待中 2：已响应 3：已超时
     */
    private final AtomicInteger state = new AtomicInteger();

    private SyncRequest() {

    }

    /**
     * 构建请求
     *
     * @param <T> 数据类型
     * @return 实例
     */
    public static <T> SyncRequest<T> of() {
        return new SyncRequest<>();
    }

    /**
     * 等待响应数据到来
     * <p>
     * 调用线程会处于{状态}中
     *
     * @param timeout 可等待时限 <=0时 无限期
     * @param unit    {@link CountDownLatch#await(long, TimeUnit)}
     * @return 响应数据
     * @throws TimeoutException {@link CountDownLatch#await(long, TimeUnit)}
     */
    public T waitFor(long timeout, TimeUnit unit) throws TimeoutException {
        // Moves 0 to 1 only. If reach has already won, the state stays at 2 and the wait returns
        // at once.
        state.compareAndSet(0, 1);
        try {
            if (timeout <= 0)
                latch.await();
            else
                latch.await(timeout, unit);
        } catch (final InterruptedException e) {
            // An interrupt is rethrown only while still waiting. Once reach has moved the state to
            // 2, the response is returned instead.
            if (state.get() == 1)
                throw PRException.of(e);// 中断状态
        }
        // This CAS succeeds only if no reach happened, so it marks a timeout and releases the other
        // waiters. A later reach then fails.
        if (state.compareAndSet(1, 3))
            latch.countDown();
        if (state.get() == 3)
            throw new TimeoutException();// 超时终止请求

        // 等待写线程执行完毕
        while (latch.getCount() != 0)
            try {
                // reach sets the state to 2 before it writes the response and counts down. The
                // loop waits until that write is published.
                latch.await(500, TimeUnit.MICROSECONDS);
            } catch (final InterruptedException ignored) {
            }
        // 返回响应
        return response;
    }

    /**
     * 响应数据到来
     * <p>
     * 所有调用{等待响应}的线程都会被通知
     * <p>
     * 仅首次调用（且请求未超时）成功
     *
     * @param response 数据
     * @return 本次调用成功
     */
    public boolean reach(T response) {
        // Either the initial or the waiting state may be answered. The CAS lets only one caller
        // win.
        if (state.compareAndSet(0, 2) || state.compareAndSet(1, 2)) {
            this.response = response;
            latch.countDown();
            return true;
        }
        return false;
    }

}
