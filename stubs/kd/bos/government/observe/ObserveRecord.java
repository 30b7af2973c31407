/*
 * Stand-in for the host platform's timed record, created by the ObserveReporter stand-in. Closing
 * it measures the elapsed milliseconds and reports them once, with its data count and thresholds.
 */
package kd.bos.government.observe;

import java.util.Map;

/**
 * A running measurement, reported when it is closed.
 */
public class ObserveRecord
{
    private final String app;
    private final String form;
    private final String number;
    private final Map<String, String> labels;
    private final long startNanos = System.nanoTime();
    private long dataCount;
    private long costThreshold;
    private long dataCountThreshold;
    private boolean closed;

    ObserveRecord(String app, String form, String number, Map<String, String> labels)
    {
        this.app = app;
        this.form = form;
        this.number = number;
        this.labels = labels;
    }

    /**
     * Sets the data count to report.
     *
     * @param dataCount data count
     */
    public void setDataCount(long dataCount)
    {
        this.dataCount = dataCount;
    }

    /**
     * Sets the cost threshold in milliseconds; zero or less means none.
     *
     * @param costThreshold cost threshold
     */
    public void setCostThreshold(long costThreshold)
    {
        this.costThreshold = costThreshold;
    }

    /**
     * Sets the data-count threshold; zero or less means none.
     *
     * @param dataCountThreshold data-count threshold
     */
    public void setDataCountThreshold(long dataCountThreshold)
    {
        this.dataCountThreshold = dataCountThreshold;
    }

    /**
     * Reports the elapsed cost.
     *
     * @throws IllegalStateException when the record was already closed
     */
    public void close()
    {
        if (closed)
        {
            throw new IllegalStateException("record already closed: " + number);
        }
        closed = true;
        ObserveReporter.report(app, form, number, labels, dataCount, (System.nanoTime() - startNanos) / 1_000_000,
                costThreshold, dataCountThreshold);
    }
}
