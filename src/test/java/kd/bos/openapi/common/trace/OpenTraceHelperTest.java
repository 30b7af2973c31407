/*
 * Tests of OpenTraceHelper's routes against the reporter stand-in, read through the
 * java.util.logging records of the reporter and of the helper's warnings.
 */
package kd.bos.openapi.common.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.government.observe.ObserveReporter;
import kd.bos.openapi.common.trace.OpenTraceHelper.TraceRecord;

/**
 * Checks each OpenTraceHelper route by capturing java.util.logging records. Reports are read from
 * the ObserveReporter logger, and the helper's warnings are expected on the logger named after
 * OpenTraceHelper, which is where a LogFactory Log for that class writes.
 */
class OpenTraceHelperTest
{
    private static final Logger REPORTER = Logger.getLogger(ObserveReporter.class.getName());
    private static final Logger HELPER = Logger.getLogger(OpenTraceHelper.class.getName());
    /**
     * Both loggers feed this one list, so records from the two keep their relative order; it is
     * static because the handler is installed once for the whole class.
     */
    private static final List<LogRecord> LOGGED = new ArrayList<>();

    @BeforeAll
    static void capture()
    {
        // The handler only collects records; flush and close have nothing to do because nothing is
        // buffered.
        Handler handler = new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                LOGGED.add(record);
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };
        for (Logger logger : List.of(REPORTER, HELPER))
        {
            logger.addHandler(handler);
            // This keeps the records away from the root logger's console handler, so only this
            // capture sees them.
            logger.setUseParentHandlers(false);
        }
    }

    @BeforeEach
    void clear()
    {
        // The handler stays installed from capture, so clearing here is what limits each test to
        // its own records.
        LOGGED.clear();
    }

    private static List<LogRecord> logged(Logger logger)
    {
        // Records are split by logger name because the two loggers share the LOGGED list.
        return LOGGED.stream().filter(r -> r.getLoggerName().equals(logger.getName())).collect(Collectors.toList());
    }

    private static List<String> reports()
    {
        return logged(REPORTER).stream().map(LogRecord::getMessage).collect(Collectors.toList());
    }

    @Test
    void recordReportsEachOverload()
    {
        OpenTraceHelper.record(OpenTracePoint.V3_DISPATCH, null, 42);
        OpenTraceHelper.record(OpenTracePoint.API_SAVE, null, Map.of("k", "v"), 7);
        OpenTraceHelper.record(OpenTracePoint.API_SAVE, "f1", Map.of("k", "v"), 250, 35);
        // The expected lines show what the helper fills in for these calls: app is open, a null
        // form prints as an empty form, omitted labels print as {}, and an omitted data count
        // prints as 1.
        assertEquals(List.of(
                "record app=open form= number=b4b_open_v3_dispatch labels={} dataCount=1 costMs=42",
                "record app=open form= number=bos_open_api_save labels={k=v} dataCount=1 costMs=7",
                "record app=open form=f1 number=bos_open_api_save labels={k=v} dataCount=250 costMs=35"),
                reports());
    }

    @Test
    void startRecordAppliesDefaultThresholdsThatSettersOverride() throws InterruptedException
    {
        Map<String, String> labels = OpenTraceLabels.auth("a", "b", OpenTraceLabels.VERSION_V1);
        try (TraceRecord r = OpenTraceHelper.startRecord(OpenTracePoint.API_SAVE, "f1", labels))
        {
            r.setDataCount(101);
            // The put happens after startRecord, yet authResult=success still appears in the first
            // report. The record keeps the same map and formats it again when it is closed.
            labels.put("authResult", OpenTraceLabels.AUTH_SUCCESS);
        }
        try (TraceRecord r = OpenTraceHelper.startRecord(OpenTracePoint.V3_DISPATCH, null))
        {
            r.setDataCount(5);
        }
        try (TraceRecord r = OpenTraceHelper.startRecord(OpenTracePoint.API_SAVE, null, null))
        {
            r.setCostThreshold(10);
            r.setDataCountThreshold(500);
            r.setDataCount(250);
            Thread.sleep(20);
        }
        List<String> reports = reports();
        // API_SAVE brings default thresholds of 1500 ms and 100 rows, so 101 > 100 marks the row
        // count EXCEEDED. The labels are printed sorted by key.
        assertTrue(reports.get(0).matches("record app=open form=f1 number=bos_open_api_save labels=\\{apiId=b, appId=a,"
                + " authResult=success, version=v1} dataCount=101 costMs=\\d+ costThreshold=1500"
                + " dataCountThreshold=100 EXCEEDED"), reports.get(0));
        // No threshold text follows, because the reporter omits thresholds of zero or less and
        // V3_DISPATCH gets none.
        assertTrue(reports.get(1).matches("record app=open form= number=b4b_open_v3_dispatch labels=\\{}"
                + " dataCount=5 costMs=\\d+"), reports.get(1));
        // The overrides are 10 ms and 500 rows. After sleeping 20 ms the cost is over 10 and is
        // marked, while 250 stays under 500 and is not.
        Matcher overridden = Pattern.compile(".* dataCount=250 costMs=(\\d+) costThreshold=10 EXCEEDED"
                + " dataCountThreshold=500").matcher(reports.get(2));
        assertTrue(overridden.matches(), reports.get(2));
        assertTrue(Long.parseLong(overridden.group(1)) >= 20, reports.get(2));
        assertEquals(3, reports.size());
        // The first report exceeded a threshold and so is logged as WARNING; the second exceeded
        // none and is logged as INFO.
        assertEquals(Level.WARNING, logged(REPORTER).get(0).getLevel());
        assertEquals(Level.INFO, logged(REPORTER).get(1).getLevel());
    }

    @Test
    void metricsAddsOnePerCall()
    {
        // The reporter's counts are static and outlive a single test, so the unique hitType keeps
        // this key from sharing a total with other tests.
        Map<String, String> labels = OpenTraceLabels.preventDup("a", "b", OpenTraceLabels.VERSION_V2, "metricsTest");
        OpenTraceHelper.metrics(OpenTracePoint.PREVENT_DUP, labels);
        OpenTraceHelper.metrics(OpenTracePoint.PREVENT_DUP, labels);
        String key = "metrics number=bos_open_prevent_dup labels={apiId=b, appId=a, hitType=metricsTest, version=v2}";
        // Each call adds 1.0 to the running total, giving the printed Double values 1.0 and then
        // 2.0.
        assertEquals(List.of(key + " count=1.0", key + " count=2.0"), reports());
    }

    @Test
    void noOpReportsNothing()
    {
        TraceRecord r = OpenTraceHelper.noOp();
        r.setDataCount(1000);
        r.setCostThreshold(1);
        r.setDataCountThreshold(1);
        r.close();
        // A no-op record logs nothing at all, neither a report nor a warning, whatever is set on
        // it.
        assertTrue(LOGGED.isEmpty());
    }

    @Test
    void refusedReportsAreLoggedNotThrown()
    {
        // A HashMap is needed because Map.of rejects null values; the null value makes the
        // reporter's Map.copyOf throw a NullPointerException.
        Map<String, String> bad = new HashMap<>();
        bad.put("appId", null);
        OpenTraceHelper.record(OpenTracePoint.AUTH, bad, 1);
        OpenTraceHelper.metrics(OpenTracePoint.API_ERROR, bad);
        TraceRecord failed = OpenTraceHelper.startRecord(OpenTracePoint.API_SAVE, bad);
        // Even a refused start returns a usable record, and closing it reports nothing.
        assertNotNull(failed);
        failed.setDataCount(1000);
        failed.close();
        TraceRecord twice = OpenTraceHelper.startRecord(OpenTracePoint.V2_DISPATCH, null);
        twice.close();
        // The second close throws IllegalStateException inside the record, and the helper turns it
        // into the close warning.
        twice.close();

        // The only report is the first close of the twice record.
        assertEquals(1, reports().size());
        List<String> warnings = logged(HELPER).stream().map(LogRecord::getMessage).collect(Collectors.toList());
        assertEquals(List.of("OpenTrace record error: bos_open_api_auth", "OpenTrace metrics error: bos_open_api_error",
                "OpenTrace startRecord error: bos_open_api_save", "OpenTrace close error"), warnings);
        // Every warning carries the exception that caused it.
        assertTrue(logged(HELPER).stream().allMatch(r -> r.getLevel() == Level.WARNING && r.getThrown() != null));
        assertTrue(logged(HELPER).get(3).getThrown() instanceof IllegalStateException);
    }
}
