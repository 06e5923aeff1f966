/*
 * Routes every call on a JDK dynamic proxy to a single executor function, which receives the
 * proxy, the called Method and its arguments wrapped in an InterfaceProxyInvokeParam. invoke
 * answers Object methods itself, then checks the executor's result against the method's declared
 * return type before handing it back. getProxy builds the proxy for an interface, or for a class's
 * directly implemented interfaces.
 */
package shz;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Objects;
import java.util.function.Function;

import shz.msg.ServerFailure;

/**
 * 基于JDK动态代理，将接口方法的调用交给executor处理
 */
public final class InterfaceProxy implements InvocationHandler {
    private final Function<InterfaceProxyInvokeParam, ?> executor;

    public static final class InterfaceProxyInvokeParam {
        private final Object proxy;
        private final Method method;
        private final Object[] args;

        public Object getProxy() {
            return proxy;
        }

        public Method getMethod() {
            return method;
        }

        public Object[] getArgs() {
            return args;
        }

        /**
         * args is exactly what Proxy passes in, which is null for a method without parameters.
         */
        InterfaceProxyInvokeParam(Object proxy, Method method, Object[] args) {
            this.proxy = proxy;
            this.method = method;
            this.args = args;
        }
    }

    private InterfaceProxy(Function<InterfaceProxyInvokeParam, ?> executor) {
        this.executor = executor;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // Object methods are answered here without reaching the executor, so a proxy equals only
        // itself, and all proxies share hash 0.
        if (method.getDeclaringClass() == Object.class) switch (method.getName()) {
            case "hashCode":
                return 0;
            case "toString":
                return "";
            case "equals":
                return proxy == args[0];
            case "getClass":
            case "notify":
            case "notifyAll":
            case "wait":
            case "clone":
            case "finalize":
                return null;
            default:
                break;
        }

        Object invoke = executor.apply(new InterfaceProxyInvokeParam(proxy, method, args));

        // For void methods the executor runs only for its side effects and whatever it returns is
        // dropped.
        if (method.getReturnType() == void.class || method.getReturnType() == Void.class) return null;

        // A null result for a primitive return type is passed as the failing condition, since the
        // proxy would have to unbox it.
        ServerFailure.NoSuchMethodException.requireNon(invoke == null && method.getReturnType().isPrimitive());
        if (invoke == null) return null;

        // A non-null result whose class AccessibleHelp.canCast does not accept for the return type
        // trips the same check here, before it ever reaches the caller.
        ServerFailure.NoSuchMethodException.requireNon(!AccessibleHelp.canCast(invoke.getClass(), method.getReturnType()));

        return invoke;
    }

    /**
     * @param save 是否保存生成的代理类字节码文件
     */
    public static <T> T getProxy(Class<T> cls, Function<InterfaceProxyInvokeParam, ?> executor, boolean save) {
        Objects.requireNonNull(cls);
        Objects.requireNonNull(executor);

        Class<?>[] interfaces;
        // A class that implements no interface is refused; getInterfaces lists only directly
        // declared interfaces, so ones inherited from a superclass do not count.
        Validator.requireNon(Validator.isEmpty(interfaces = cls.getInterfaces()) && !cls.isInterface());

        // This sets a JVM-wide system property, which stays set for every later proxy as well.
        if (save) System.getProperties().setProperty("sun.misc.ProxyGenerator.saveGeneratedFiles", "true");
        return (T) Proxy.newProxyInstance(
                Thread.currentThread().getContextClassLoader(),
                cls.isInterface() ? new Class[] { cls } : interfaces,
                new InterfaceProxy(executor));
    }

    /**
     *
     * @param cls class或者interface对象，必须有实现的interface或者就是interface
     * @see #getProxy(Class, Function, boolean)
     */
    public static <T> T getProxy(Class<T> cls, Function<InterfaceProxyInvokeParam, ?> executor) {
        return getProxy(cls, executor, false);
    }
}
