/*
 * Assorted static helpers: formatting, character search, half-up rounding, UUIDs without dashes,
 * and a grid layout that picks a square side from common divisors of the width and height.
 */
package shz;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

/**
 * 通用工具
 */
public final class Help {
    private Help() {
        throw new IllegalStateException();
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    /**
     * @return 首个下标，不存在时为-1
     */
    public static int indexOf(char c, char[] array) {
        for (int i = 0; i < array.length; i++)
            if (array[i] == c)
                return i;
        return -1;
    }

    /**
     * 四舍五入保留scale位小数
     */
    public static double setScale(double d, int scale) {
        // BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 at scale 2
        // becomes 2.68.
        return BigDecimal.valueOf(d).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 以边长为side的正方形逐行铺满宽w的网格
     *
     * @param count 正方形个数
     * @param min   最小边长
     * @param cut   是否按所需行数截取高度
     * @return {宽, 高, 边长}
     */
    public static int[] whAndGcd(int w, int h, int count, int min, boolean cut) {
        int side = min;
        // Tries divisors from gcd(w, h) downward and keeps the first that still gives at least
        // count squares. For w=12, h=8, count=6, divisor 4 gives 3*2=6, so side is 4. If no
        // divisor down to min fits, side stays min. The long cast keeps the product from
        // overflowing.
        for (int d = gcd(w, h); d >= min; d--) {
            if (w % d == 0 && h % d == 0 && (long) (w / d) * (h / d) >= count) {
                side = d;
                break;
            }
        }
        // These are ceiling divisions: 12 wide with side 4 gives 3 columns, and 6 squares then
        // need 2 rows, so height is 8.
        int columns = (w + side - 1) / side;
        int height = (count + columns - 1) / columns * side;
        // The computed height replaces h when cut is set or when the rows would overflow h.
        return new int[]{w, cut || height > h ? height : h, side};
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
