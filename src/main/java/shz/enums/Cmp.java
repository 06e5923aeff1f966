/*
 * Enumerates five comparison operators. Each constant implements cmp using Comparable.compareTo on
 * its two operands. The Chinese label passed to the constructor is the enum value, and the
 * constant name becomes the code through NameCodeEnum.
 */
package shz.enums;

/**
 * @Description 比较器枚举
 */
public enum Cmp implements NameCodeEnum<String>{
    EQ("等于") {
        @Override
        public <T extends Comparable<T>> boolean cmp(T one, T other) {
            // A null on either side makes every operator return false, so EQ.cmp(null, null) is
            // false. Otherwise LE.cmp(3, 5) is true because compareTo returns a negative number.
            if (one == null || other == null)
                return false;
            return one.compareTo(other) == 0;
        }
    },
    LT("小于") {
        @Override
        public <T extends Comparable<T>> boolean cmp(T one, T other) {
            if (one == null || other == null)
                return false;
            return one.compareTo(other) < 0;
        }
    },
    LE("小于等于") {
        @Override
        public <T extends Comparable<T>> boolean cmp(T one, T other) {
            if (one == null || other == null)
                return false;
            return one.compareTo(other) <= 0;
        }
    },
    GT("大于") {
        @Override
        public <T extends Comparable<T>> boolean cmp(T one, T other) {
            if (one == null || other == null)
                return false;
            return one.compareTo(other) > 0;
        }
    },
    GE("大于等于") {
        @Override
        public <T extends Comparable<T>> boolean cmp(T one, T other) {
            if (one == null || other == null)
                return false;
            return one.compareTo(other) >= 0;
        }
    };

    /**
     * Label passed to the constructor and returned unchanged by getValue.
     */
    private final String value;

    Cmp(String value) {
        this.value = value;
    }
    @Override
    public String getValue() {
        return value;
    }

    /**
     * 比较
     * @param one   第一个比较元
     * @param other 第二个比较元
     * @return 是否匹配
     */
    public abstract <T extends Comparable<T>> boolean cmp(T one, T other);

}
