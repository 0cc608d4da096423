/*
 * Generates unique, increasing longs for one worker and one data center. Each value packs the
 * elapsed milliseconds, both IDs and a per-millisecond sequence. nextId is synchronized, so one
 * shared instance serialises its callers and keeps sequence and lastTimestamp consistent.
 */
package com.lc.ibps.base.db.id;

/**
 * <pre>
 * 描述：64位递增ID：时间戳（毫秒，41位）、数据中心（5位）、机器（5位）、序列（12位）。
 * 同一毫秒内序列用尽或时钟回拨时，沿用上次的时间戳继续递增。
 * </pre>
 */
public class IdWorker {
	/**
	 * 起始时间 2020-01-01 00:00:00 UTC
	 */
	private static final long EPOCH = 1577836800000L;
	private static final long WORKER_ID_BITS = 5L;
	private static final long DATACENTER_ID_BITS = 5L;
	private static final long SEQUENCE_BITS = 12L;
	/**
	 * Five bits give 31 as the largest worker and data center ID, and twelve sequence bits give
	 * the mask 4095.
	 */
	private static final long MAX_WORKER_ID = ~(-1L << WORKER_ID_BITS);
	private static final long MAX_DATACENTER_ID = ~(-1L << DATACENTER_ID_BITS);
	private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

	private final long workerId;
	private final long datacenterId;
	private long sequence = 0L;
	private long lastTimestamp = -1L;

	public IdWorker(long workerId, long datacenterId) {
		if (workerId < 0 || workerId > MAX_WORKER_ID) {
			throw new IllegalArgumentException("worker Id must be between 0 and " + MAX_WORKER_ID);
		}
		if (datacenterId < 0 || datacenterId > MAX_DATACENTER_ID) {
			throw new IllegalArgumentException("datacenter Id must be between 0 and " + MAX_DATACENTER_ID);
		}
		this.workerId = workerId;
		this.datacenterId = datacenterId;
	}

	public synchronized long nextId() {
		long timestamp = System.currentTimeMillis();
		// On the same or an earlier clock reading, the sequence is bumped. When it wraps from 4095
		// to 0, the ID moves on to the next millisecond instead of waiting.
		if (timestamp <= lastTimestamp) {
			sequence = (sequence + 1) & SEQUENCE_MASK;
			if (sequence == 0) {
				lastTimestamp++;
			}
		} else {
			sequence = 0L;
			lastTimestamp = timestamp;
		}
		// The shifts are 22, 17 and 12. For example, worker 1, data center 2 and sequence 0 at t
		// ms past EPOCH give t·4194304 + 262144 + 4096.
		return ((lastTimestamp - EPOCH) << (SEQUENCE_BITS + WORKER_ID_BITS + DATACENTER_ID_BITS))
				| (datacenterId << (SEQUENCE_BITS + WORKER_ID_BITS))
				| (workerId << SEQUENCE_BITS)
				| sequence;
	}
}
