/*
 * Stand-in for the host platform's observability reporter. It computes each report from its input
 * and writes it as one line through java.util.logging, on the logger named after this class: a
 * measurement over a threshold that was set as a WARNING, anything else as INFO. A labels map with
 * a null key or value is refused with a NullPointerException.
 */
package kd.bos.government.observe;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports measurements, timed records and counts.
 */
public final class ObserveReporter
{
    private static final Logger LOGGER = Logger.getLogger(ObserveReporter.class.getName());
    /** Running totals of metrics, keyed by number and labels. */
    private static final Map<String, Double> COUNTS = new ConcurrentHashMap<>();

    private ObserveReporter()
    {
    }

    /**
     * Reports one finished measurement.
     *
     * @param app application
     * @param form business form, or ""
     * @param number trace point number
     * @param extra not used by this stand-in; the library always passes null
     * @param labels labels, with no null key or value
     * @param dataCount data count
     * @param cost cost in milliseconds
     */
    public static void record(String app, String form, String number, Object extra, Map<String, String> labels,
                              long dataCount, long cost)
    {
        report(app, form, number, labels, dataCount, cost, 0, 0);
    }

    /**
     * Starts a timed record whose clock runs from now until it is closed. The labels are checked now
     * and read again when it is closed.
     *
     * @param app application
     * @param form business form, or ""
     * @param number trace point number
     * @param extra not used by this stand-in; the library always passes null
     * @param labels labels, with no null key or value
     * @return the running record
     */
    public static ObserveRecord startRecord(String app, String form, String number, Object extra,
                                            Map<String, String> labels)
    {
        format(labels);
        return new ObserveRecord(app, form, number, labels);
    }

    /**
     * Adds the value to the running count of the number and labels, and reports the new total.
     *
     * @param number trace point number
     * @param extra not used by this stand-in; the library always passes null
     * @param labels labels, with no null key or value
     * @param value the amount to add
     */
    public static void metrics(String number, Object extra, Map<String, String> labels, double value)
    {
        String key = "number=" + number + " labels=" + format(labels);
        LOGGER.info("metrics " + key + " count=" + COUNTS.merge(key, value, Double::sum));
    }

    /**
     * Writes the report of a measurement, marking each threshold above zero that it exceeds.
     */
    static void report(String app, String form, String number, Map<String, String> labels, long dataCount,
                       long cost, long costThreshold, long dataCountThreshold)
    {
        StringBuilder line = new StringBuilder(String.format("record app=%s form=%s number=%s labels=%s"
                + " dataCount=%d costMs=%d", app, form, number, format(labels), dataCount, cost));
        boolean exceeded = mark(line, "costThreshold", costThreshold, cost)
                | mark(line, "dataCountThreshold", dataCountThreshold, dataCount);
        LOGGER.log(exceeded ? Level.WARNING : Level.INFO, line.toString());
    }

    private static boolean mark(StringBuilder line, String name, long threshold, long value)
    {
        if (threshold <= 0)
        {
            return false;
        }
        line.append(' ').append(name).append('=').append(threshold);
        if (value > threshold)
        {
            line.append(" EXCEEDED");
            return true;
        }
        return false;
    }

    private static String format(Map<String, String> labels)
    {
        // Map.copyOf throws a NullPointerException on a null key or value.
        return new TreeMap<>(Map.copyOf(labels)).toString();
    }
}
