/*
 * Example caller of the trace library: it reports a single measurement with and without a form, a
 * timed record, two counts of one event and a no-op record. Each report is printed by the reporter.
 */
import java.util.Map;

import kd.bos.openapi.common.trace.OpenTraceHelper;
import kd.bos.openapi.common.trace.OpenTraceHelper.TraceRecord;
import kd.bos.openapi.common.trace.OpenTraceLabels;
import kd.bos.openapi.common.trace.OpenTracePoint;

/**
 * Runs each route of OpenTraceHelper once.
 */
public class TraceExample
{
    /**
     * Runs the example.
     *
     * @param args not used
     */
    public static void main(String[] args) throws InterruptedException
    {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%6$s%n");
        Map<String, String> auth = OpenTraceLabels.auth("app1", "api1", OpenTraceLabels.VERSION_V3);
        OpenTraceHelper.record(OpenTracePoint.V3_DISPATCH, null, 42);
        OpenTraceHelper.record(OpenTracePoint.API_QUERY, "bd_material", auth, 120, 35);

        try (TraceRecord r = OpenTraceHelper.startRecord(OpenTracePoint.API_SAVE, "bd_material", auth))
        {
            Thread.sleep(20);
            r.setDataCount(250);
        }

        Map<String, String> limit = OpenTraceLabels.rateLimit("app1", "api1", "qps", OpenTraceLabels.VERSION_V3);
        OpenTraceHelper.metrics(OpenTracePoint.API_RATELIMIT, limit);
        OpenTraceHelper.metrics(OpenTracePoint.API_RATELIMIT, limit);

        try (TraceRecord r = OpenTraceHelper.noOp())
        {
            r.setDataCount(1);
        }
    }
}
