/*
 * Regex helpers that compile the pattern on each call. One tests for a match anywhere in the text;
 * the other rebuilds the text with every match replaced by a callback's result.
 */
package shz;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则工具
 */
public final class RegexHelp {
    private RegexHelp() {
        throw new IllegalStateException();
    }

    /**
     * @return 文本中能找到regex
     */
    public static boolean isMatch(String s, String regex) {
        // find accepts a partial match, so isMatch("abc", "b") is true.
        return Pattern.compile(regex).matcher(s).find();
    }

    /**
     * 以func的结果替换每个匹配
     */
    public static String replace(String s, String regex, Function<Matcher, String> func) {
        Matcher matcher = Pattern.compile(regex).matcher(s);
        StringBuffer sb = new StringBuffer(s.length());
        while (matcher.find())
            matcher.appendReplacement(sb, Matcher.quoteReplacement(func.apply(matcher)));
        return matcher.appendTail(sb).toString();
    }
}
