/*
 * Builds a cache key from a prefix and the arguments whose parameters carry a given annotation.
 * Each such argument contributes either its whole text or the named fields read through
 * PropHelp.fieldValueMap.
 */
package shz.cache;

import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

import shz.PropHelp;
import shz.Validator;

/**
 * 缓存工具
 */
public final class Cache {
    private Cache() {
        throw new IllegalStateException();
    }

    /**
     * 以':'连接前缀与标注了annotation的参数值
     *
     * @param keys 取参数的哪些字段，为空时取参数本身
     * @return 键
     */
    public static <A extends Annotation> String generateKey(String prefix, Object[] args, Parameter[] parameters, Class<A> annotation, Function<A, String[]> keys) {
        StringJoiner joiner = new StringJoiner(":");
        // A blank prefix is left out, so the key then starts with the first annotated value.
        if (Validator.nonBlank(prefix))
            joiner.add(prefix);
        // args and parameters must line up by index, like a method's parameters and the arguments
        // of one call.
        for (int i = 0; i < parameters.length; i++) {
            A a = parameters[i].getAnnotation(annotation);
            if (a == null)
                continue;
            String[] fields = keys.apply(a);
            if (Validator.isEmpty(fields)) {
                // A null argument becomes the text null, so it still takes its place in the key.
                joiner.add(String.valueOf(args[i]));
                continue;
            }
            Map<String, String> values = PropHelp.fieldValueMap(args[i]);
            for (String field : fields)
                joiner.add(String.valueOf(values.get(field)));
        }
        return joiner.toString();
    }
}
