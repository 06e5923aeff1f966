/*
 * Builds snowflake-style long ids by packing four parts from high bits to low: milliseconds since
 * startTimestamp, datacenter id, worker id and a per-millisecond sequence. The bit widths come
 * from the IdInfo given to the constructor, which checks them and precomputes the shifted node
 * parts. next() keeps lastTimestamp and sequence consistent under the instance lock, and analyze()
 * reverses the packing. Subclasses can persist each newly used millisecond through
 * saveLastTimestamp and restore it with setLastTimestamp.
 */
package shz.id;

import shz.Help;
import shz.msg.ServerFailureMsg;

/**
 * snowflake ID生成器规范
 */
public class SFIdProducer implements IdProducer<Long, IdInfo> {
    /**
     * id位
     */
    private final long totalBits;
    /**
     * id基础信息
     */
    protected final IdInfo idInfo;
    /**
     * 中心节点位运算结果缓存
     */
    private final long datacenterIdResult;
    /**
     * 工作节点位运算结果缓存
     */
    private final long workerIdResult;
    /**
     * 起始时间戳
     *
     * <p> 默认:2020-11-08 00:00:00.000
     */
    protected long startTimestamp = 1604764800000L;
    /**
     * 上次时间戳
     */
    private long lastTimestamp;
    /**
     * 序列
     */
    private long sequence;

    public SFIdProducer(final IdInfo idInfo) {
        this.totalBits = idInfo.datacenterIdBits + idInfo.workerIdBits + idInfo.timestampBits + idInfo.sequenceBits;
        // The total width must be 52 to 63 and each id must fit its width. ~(-1L << bits) is the
        // largest allowed value, for example 31 for 5 bits. requireNon receives the out-of-range
        // condition together with its message.
        ServerFailureMsg.requireNon(this.totalBits > 63 || this.totalBits < 52, "id位数取值范围:52-63");
        ServerFailureMsg.requireNon(idInfo.datacenterId > ~(-1L << idInfo.datacenterIdBits) || idInfo.datacenterId < 0, "中心节点取值范围:0-%d", ~(-1L << idInfo.datacenterIdBits));
        ServerFailureMsg.requireNon(idInfo.workerId > ~(-1L << idInfo.workerIdBits) || idInfo.workerId < 0, "工作节点取值范围:0-%d", ~(-1L << idInfo.workerIdBits));
        this.idInfo = idInfo;
        // With sequenceBits 12 and workerIdBits 5, the datacenter id starts at bit 17 and the
        // worker id at bit 12.
        this.datacenterIdResult = this.idInfo.datacenterId << (this.idInfo.sequenceBits + this.idInfo.workerIdBits);
        this.workerIdResult = this.idInfo.workerId << this.idInfo.sequenceBits;
    }

    /**
     * 设置起始时间戳
     * @param startTimestamp 起始时间戳
     */
    public final void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    /**
     * 设置上次时间戳
     * @param lastTimestamp 上次时间戳
     */
    public final void setLastTimestamp(long lastTimestamp) {
        // A restored value makes next() throw for as long as the clock reads earlier than it.
        this.lastTimestamp = lastTimestamp;
    }

    /**
     * 保存上次时间戳(供子类扩展)
     * @param lastTimestamp 上次时间戳
     */
    protected void saveLastTimestamp(long lastTimestamp) {

    }

    /**
     * 生成id
     * @return 返回id
     */
    @Override
    public final synchronized Long next() {
        long timestamp = System.currentTimeMillis();
        if (timestamp < lastTimestamp) {
            //时间回拨
            throw new RuntimeException(Help.format("时钟回拨:%d毫秒", lastTimestamp - timestamp));
        }
        if (timestamp == lastTimestamp) {
            //进1
            sequence = (sequence + 1) & ~(-1L << this.idInfo.sequenceBits);
            // A wrap to 0 means this millisecond's sequence is used up, so the loop spins until
            // the clock passes lastTimestamp. For example, 4095 + 1 masks to 0 with 12 sequence
            // bits.
            if (sequence == 0) {
                //下一个毫秒
                do {
                    timestamp = System.currentTimeMillis();
                } while (timestamp <= lastTimestamp);
                saveLastTimestamp(timestamp);
            }
        } else {
            //重置序列
            sequence = 0;
            saveLastTimestamp(timestamp);
        }
        lastTimestamp = timestamp;
        //时间戳左移(seq+work+dc)位
        long timestampVal = (timestamp - this.startTimestamp) << (this.idInfo.sequenceBits + this.idInfo.workerIdBits + this.idInfo.datacenterIdBits);
        //时间戳 +中心节点+工作节点+序列 唯一ID
        return (timestampVal & ~(-1L << this.totalBits)) | this.datacenterIdResult | this.workerIdResult | sequence;
    }

    /**
     * 解析id
     * @param id id
     * @return id基础信息
     */
    @Override
    public final IdInfo analyze(final Long id) {
        if (id == null) {
            return null;
        }
        final IdInfo idInfo = new IdInfo();
        // Decoding needs the same startTimestamp and widths as encoding. The unsigned shift keeps
        // the timestamp part nonnegative.
        idInfo.timestamp = (id >>> (this.idInfo.sequenceBits + this.idInfo.workerIdBits + this.idInfo.datacenterIdBits)) + this.startTimestamp;
        idInfo.datacenterId = (id >>> (this.idInfo.sequenceBits + this.idInfo.workerIdBits)) & ~(-1L << this.idInfo.datacenterIdBits);
        idInfo.workerId = (id >>> this.idInfo.sequenceBits) & ~(-1L << this.idInfo.workerIdBits);
        idInfo.sequence = id & ~(-1L << this.idInfo.sequenceBits);
        idInfo.datacenterIdBits = this.idInfo.datacenterIdBits;
        idInfo.workerIdBits = this.idInfo.workerIdBits;
        idInfo.timestampBits = this.idInfo.timestampBits;
        idInfo.sequenceBits = this.idInfo.sequenceBits;
        return idInfo;
    }

}
