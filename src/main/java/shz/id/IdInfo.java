/*
 * Carries a snowflake id's parts along with the bit width of each part. The public constructor
 * sets only the two node ids and the four widths, leaving timestamp and sequence at 0. The
 * package-private no-arg constructor and field access let code in shz.id fill in every field
 * directly.
 */
package shz.id;

/**
 * snowflake id基础信息
 */
public class IdInfo {
    /**
     * 时间戳
     */
    long timestamp;
    /**
     * 中心节点
     */
    long datacenterId;
    /**
     * 工作节点
     */
    long workerId;
    /**
     * 序列
     */
    long sequence;
    /**
     * Bit widths per part; the example uses 5, 5, 41 and 12, which add up to 63, one bit short of
     * a long.
     */
    long datacenterIdBits;
    long workerIdBits;
    long timestampBits;
    long sequenceBits;

    /**
     * Package-private, so only code in shz.id can create an empty instance and fill it in.
     */
    IdInfo() {
    }

    /**
     * The parameter order differs from the field order: the two ids come first, then the
     * datacenter, worker, timestamp and sequence widths.
     */
    public IdInfo(long datacenterId, long workerId, long datacenterIdBits, long workerIdBits, long timestampBits, long sequenceBits) {
        this.datacenterId = datacenterId;
        this.workerId = workerId;
        this.datacenterIdBits = datacenterIdBits;
        this.workerIdBits = workerIdBits;
        this.timestampBits = timestampBits;
        this.sequenceBits = sequenceBits;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDatacenterId() {
        return datacenterId;
    }

    public long getWorkerId() {
        return workerId;
    }

    public long getSequence() {
        return sequence;
    }

    public long getDatacenterIdBits() {
        return datacenterIdBits;
    }

    public long getWorkerIdBits() {
        return workerIdBits;
    }

    public long getTimestampBits() {
        return timestampBits;
    }

    public long getSequenceBits() {
        return sequenceBits;
    }
}
