/*
 * Holds one snapshot of latency percentiles, the record count, the report number and the interval
 * length. Most setters are package-private, so only `LatencyReportReader` fills a report, while
 * readers of the report use the public getters. `LatencyStatApp` prints the percentile values in
 * nanoseconds.
 */
package lansaren.ember.latency;

public final class LatencyReport {
    private long p0;
    private long p50;
    private long p90;
    private long p99;
    /**
     * Read as the 99.9th percentile; `p99d99` below is the 99.99th.
     */
    private long p99d9;
    private long p99d99;
    private long p100;
    private long recordCount;
    private long reportNumber;
    /**
     * Length of the reported interval in nanoseconds; `LatencyStatApp` shows it converted to
     * milliseconds.
     */
    private long intervalNs;

    void setP0(long p0) {
        this.p0 = p0;
    }

    void setP50(long p50) {
        this.p50 = p50;
    }

    void setP90(long p90) {
        this.p90 = p90;
    }

    void setP99(long p99) {
        this.p99 = p99;
    }

    void setP99d9(long p99d9) {
        this.p99d9 = p99d9;
    }

    void setP99d99(long p99d99) {
        this.p99d99 = p99d99;
    }

    void setP100(long p100) {
        this.p100 = p100;
    }

    void setRecordCount(long recordCount) {
        this.recordCount = recordCount;
    }

    void setReportNumber(long reportNumber) {
        this.reportNumber = reportNumber;
    }

    public void setIntervalNs(long intervalNs) {
        this.intervalNs = intervalNs;
    }

    public long getP0() {
        return p0;
    }

    public long getP50() {
        return p50;
    }

    public long getP90() {
        return p90;
    }

    public long getP99() {
        return p99;
    }

    public long getP99d9() {
        return p99d9;
    }

    public long getP99d99() {
        return p99d99;
    }

    public long getP100() {
        return p100;
    }

    public long getRecordCount() {
        return recordCount;
    }

    public long getReportNumber() {
        return reportNumber;
    }

    public long getIntervalNs() {
        return intervalNs;
    }
}
