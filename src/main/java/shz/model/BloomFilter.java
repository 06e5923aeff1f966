/*
 * Probabilistic set of strings sized from a false-positive rate p and an expected count n. The
 * constructor derives the bit count, the number of hashes k and a prime modulus. add and exists
 * both run k polynomial hashes over the key's chars, one per seed, reduced by that modulus, so an
 * added key always tests present while an unadded key may also test present. Blank keys are
 * recorded only in bit 0.
 */
package shz.model;

import java.util.Arrays;
import java.util.BitSet;

import shz.Validator;
import shz.msg.ServerFailureMsg;

/**
 * 布隆过滤器
 */
public class BloomFilter {
    /**
     * 哈希函数个数
     */
    private final int k;
    /**
     * 无限散列_位集
     */
    private final BitSet bitSet;
    /**
     * 无限散列_种子群
     */
    private final int[] seeds;
    /**
     * 比特数组_最大质数
     */
    private final int MP;

    protected BloomFilter(double p, final int n) {
        if (n <= 0) throw new IllegalArgumentException();
        if (p <= 0) {
            // A non-positive p is replaced by 1/n; of(n) relies on this by passing 0.
            p = 1D / n;
        }
        // This simplifies to ceil(|ln p| / ln 2). For p = 0.01 that is ceil(6.64), so k = 7.
        this.k = (int) Math.ceil(Math.abs(n * Math.log(p) / Math.pow(Math.log(2), 2)) / n * Math.log(2));
        // The bit array holds m = ceil(|n ln p| / (ln 2)^2) bits; p = 0.01, n = 100 gives 959 bits.
        final long bitSize = (long) Math.ceil(Math.abs(n * Math.log(p)) / Math.pow(Math.log(2), 2));
        ServerFailureMsg.requireNon(bitSize > Integer.MAX_VALUE, "无法构建符合指定失误率%f及元素个数%d的布隆过滤器", p, n);
        this.bitSet = new BitSet((int) bitSize);
        // Up to 17 hashes use the preset seeds. More hashes extend them with the next odd primes
        // after 97, which are 101, 103 and so on.
        this.seeds = this.k <= SEEDS.length ? SEEDS : getSeeds(this.k);
        // Hashes are reduced modulo the largest prime not above bitSize - 1, so every index falls
        // inside the bit set; 959 bits gives 953.
        this.MP = getMP((int) bitSize - 1);
    }

    public static BloomFilter of(double p, final int n) {
        return new BloomFilter(p, n);
    }

    public static BloomFilter of(final int n) {
        return new BloomFilter(0, n);
    }

    /**
     * 种子数组
     */
    private final static int[] SEEDS = {31, 33, 37, 39, 41, 43, 47, 53, 59, 61, 67, 71, 73, 79, 83, 89, 97};

    /**
     * 获取多个种子,超出预置数组的部分取后续质数
     * @param n n个
     * @return n个种子
     */
    private int[] getSeeds(final int n) {
        final int[] seeds = new int[n];
        System.arraycopy(SEEDS, 0, seeds, 0, SEEDS.length);
        for (int i = SEEDS.length, p; i < n; i++) {
            for (p = seeds[i - 1] + 2; nonPrime(p); p += 2) ;
            seeds[i] = p;
        }
        return seeds;
    }

    /**
     * 质数判断
     * @param x x
     * @return true:非质数
     */
    private boolean nonPrime(final int x) {
        // Values below 2 and even values count as non-prime, except 2 itself.
        if (x == 2 || x < 2 || (x & 1) == 0) {
            return x != 2;
        }
        double sqrt = Math.sqrt(x);
        for (int i = 3; i <= sqrt; i += 2) {
            if (x % i == 0) {
                return true;
            }
        }
        return false;
    }

    private int getMP(int mp) {
        while (nonPrime(mp)) mp--;
        return mp;
    }

    /**
     * 添加元素
     * @param keys 添加的元素
     */
    public final void add(final String... keys) {
        Arrays.stream(keys).forEach(key -> {
            if (Validator.isBlank(key)) {
                this.bitSet.set(0);
                return;
            }
            final char[] chars = key.toCharArray();
            int h;
            for (int i = 0; i < k; i++) {
                h = 0;
                for (char c : chars) {
                    // The long product keeps seed*h from overflowing int before the modulo. For
                    // key ab with seed 31 and modulus 953, h becomes 97, then (31*97+98) % 953 =
                    // 246.
                    h = (int) (((long) seeds[i] * h + c) % this.MP);//hash=seed*hash+value
                }
                this.bitSet.set(h);
            }
        });
    }

    /**
     * 存在性判断
     * @param key key
     * @return true:存在
     */
    public final boolean exists(final String key) {
        if (Validator.isBlank(key)) {
            return this.bitSet.get(0);
        }
        final char[] chars = key.toCharArray();
        int h;
        for (int i = 0; i < k; i++) {
            h = 0;
            for (char c : chars) {
                h = (int) (((long) seeds[i] * h + c) % this.MP);//hash=seed*hash+value
            }
            // A single unset bit proves the key was never added. If all k bits are set, the key
            // was probably added.
            if (!this.bitSet.get(h)) {
                return false;
            }
        }
        return true;
    }


}
