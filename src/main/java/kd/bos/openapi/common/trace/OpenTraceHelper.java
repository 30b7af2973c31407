/*
 * Reports open-platform trace data to ObserveReporter, always under the fixed app "open", and
 * swallows any Throwable with a warning so that tracing never breaks the caller. There are three
 * routes: record reports a finished measurement, startRecord returns a TraceRecord that the caller
 * closes (usually by try-with-resources), and metrics adds a count of 1. Every route takes its
 * point number from OpenTracePoint and passes its labels through safeLabels. Only startRecord
 * applies the point's default thresholds. A TraceRecord may wrap a null delegate, so a failed
 * start still gives the caller an object that is safe to use and close.
 */
package kd.bos.openapi.common.trace;

import java.util.Collections;
import java.util.Map;

import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 开放平台 Trace 工具类
 *
 * <p>基于 {@link ObserveReporter} 和 {@link ObserveRecord} 封装，提供开放平台专用的埋点标签上下文支持。</p>
 *
 * <p>三种使用模式：</p>
 * <ul>
 *   <li><b>模式1：单点记录</b> — 直接记录一次埋点</li>
 *   <li><b>模式2：耗时监控</b> — 用 try-with-resources 包裹完整流程</li>
 *   <li><b>模式3：计数埋点</b> — 记录计数指标</li>
 * </ul>
 */
public final class OpenTraceHelper
{
    /**
     * All catch blocks below log here and return normally, so the only trace of a reporting
     * failure is this warning.
     */
    private static final Log LOG = LogFactory.getLog(OpenTraceHelper.class);
    /** 开放平台应用标识 */
    private static final String APP = "open";

    /**
     * Holds static methods only, so it has no instances.
     */
    private OpenTraceHelper()
    {
    }

    // ==================== TraceRecord 包装类 ====================

    /**
     * 追踪记录包装类，封装 {@link ObserveRecord}，提供额外设置方法并简化异常处理。
     *
     * <p>通过 close() 支持 try-with-resources。</p>
     */
    public static class TraceRecord implements AutoCloseable
    {
        /**
         * This is null for noOp, when starting the record failed, or when the reporter returned
         * null. Every method checks it, so calls on such a record do nothing.
         */
        private final ObserveRecord delegate;

        TraceRecord(ObserveRecord delegate)
        {
            this.delegate = delegate;
        }

        /**
         * 设置数据量统计
         *
         * @param dataCount 数据量（如查询条数、处理单据数）
         */
        public void setDataCount(long dataCount)
        {
            // Without this check, a no-op record would throw a NullPointerException in the
            // caller's business code.
            if (delegate != null)
            {
                delegate.setDataCount(dataCount);
            }
        }

        /**
         * 手动设置耗时阈值（单位：ms），覆盖点位默认阈值
         *
         * @param costThreshold 耗时告警阈值（ms）
         */
        public void setCostThreshold(long costThreshold)
        {
            if (delegate != null)
            {
                delegate.setCostThreshold(costThreshold);
            }
        }

        /**
         * 手动设置数据量阈值，覆盖点位默认阈值
         *
         * @param dataCountThreshold 数据量告警阈值
         */
        public void setDataCountThreshold(long dataCountThreshold)
        {
            if (delegate != null)
            {
                delegate.setDataCountThreshold(dataCountThreshold);
            }
        }

        /**
         * This is what try-with-resources calls when the block ends. The delegate is not cleared,
         * so closing twice passes both calls on to it.
         */
        @Override
        public void close()
        {
            if (delegate != null)
            {
                try
                {
                    // The delegate decides how long the record took once it is closed. Any error
                    // from it is logged and dropped, so it never adds to or replaces an exception
                    // from the try body.
                    delegate.close();
                }
                catch (Throwable t)
                {
                    LOG.warn("OpenTrace close error", t);
                }
            }
        }
    }

    /** 获取一个空的 TraceRecord */
    public static TraceRecord noOp()
    {
        // Gives the same inert wrapper as a failed startRecord, for callers that need a record but
        // are not tracing.
        return new TraceRecord(null);
    }

    // ==================== 模式1：单点记录 ====================

    /**
     * 记录单次埋点
     *
     * @param point 埋点点位
     * @param labels 业务标签
     * @param costMs 耗时（ms）
     */
    public static void record(OpenTracePoint point, Map<String, String> labels, long costMs)
    {
        try
        {
            // The arguments are app, form (empty here), point number, null, labels, data count and
            // cost; the data count is fixed at 1 for a single-point record.
            ObserveReporter.record(APP, "", point.getNumber(), null, safeLabels(labels),
                    1L, costMs);
        }
        catch (Throwable t)
        {
            LOG.warn("OpenTrace record error: " + point.getNumber(), t);
        }
    }

    /**
     * 记录单次埋点（带业务表单号）
     *
     * @param point 埋点点位
     * @param form 业务表单号或标识
     * @param labels 业务标签
     * @param costMs 耗时（ms）
     */
    public static void record(OpenTracePoint point, String form, Map<String, String> labels, long costMs)
    {
        try
        {
            // A null form is sent as "" and not as null.
            ObserveReporter.record(APP, null != form ? form : "", point.getNumber(), null, safeLabels(labels),
                    1L, costMs);
        }
        catch (Throwable t)
        {
            LOG.warn("OpenTrace record error: " + point.getNumber(), t);
        }
    }

    /**
     * 记录单次埋点（带数据量）
     *
     * @param point 埋点点位
     * @param form 业务表单号或标识
     * @param labels 业务标签
     * @param dataCount 数据量
     * @param costMs 耗时（ms）
     */
    public static void record(OpenTracePoint point, String form, Map<String, String> labels,
                              long dataCount, long costMs)
    {
        try
        {
            // Unlike the other overloads, this passes the caller's dataCount and not 1.
            ObserveReporter.record(APP, null != form ? form : "", point.getNumber(), null, safeLabels(labels),
                    dataCount, costMs);
        }
        catch (Throwable t)
        {
            LOG.warn("OpenTrace record error: " + point.getNumber(), t);
        }
    }

    // ==================== 模式2：耗时监控（try-with-resources） ====================

    /**
     * 开始一个耗时追踪上下文，推荐使用 try-with-resources 语法
     *
     * <p>示例：</p>
     * <pre>
     * try (TraceRecord r = OpenTraceHelper.startRecord(point, bizNo, labels))
     * {
     *     // ... 业务逻辑 ...
     *     if (hasError)
     *     {
     *         throw new Exception("something wrong");
     *     }
     * }
     * </pre>
     *
     * @param point 埋点点位（自动设置耗时阈值和数据量阈值）
     * @param form 业务表单号或标识
     * @param labels 业务标签
     * @return TraceRecord 包装实例
     */
    public static TraceRecord startRecord(OpenTracePoint point, String form, Map<String, String> labels)
    {
        try
        {
            // Starts a timed record. The cost is measured later, when the returned wrapper is
            // closed.
            ObserveRecord delegate = ObserveReporter.startRecord(APP, null != form ? form : "",
                    point.getNumber(), null, safeLabels(labels));
            // The reporter may return null; the wrapper then treats every call as a no-op.
            if (null != delegate)
            {
                // 自动设置耗时阈值
                if (point.getDefaultThreshold() > 0)
                {
                    delegate.setCostThreshold(point.getDefaultThreshold());
                }
                // 自动设置数据量阈值
                if (point.getDefaultDataCountThreshold() > 0)
                {
                    delegate.setDataCountThreshold(point.getDefaultDataCountThreshold());
                }
            }
            return new TraceRecord(delegate);
        }
        catch (Throwable t)
        {
            LOG.warn("OpenTrace startRecord error: " + point.getNumber(), t);
            // A failed start returns an inert wrapper and not null, so the caller's
            // try-with-resources and setter calls stay valid.
            return new TraceRecord(null);
        }
    }

    /**
     * 开始一个耗时追踪上下文（无业务表单号）
     *
     * @param point 埋点点位
     * @param labels 业务标签
     * @return TraceRecord 包装实例
     */
    public static TraceRecord startRecord(OpenTracePoint point, Map<String, String> labels)
    {
        // Passes "" straight on; the form becomes "" just as it does for a null form.
        return startRecord(point, "", labels);
    }

    // ==================== 模式3：计数埋点 ====================

    /**
     * 记录计数指标（如限流拒绝、错误发生等事件）
     *
     * <p>内部调用 ObserveReporter.metrics，每次计数 1</p>
     *
     * @param point 埋点点位
     * @param labels 业务标签
     */
    public static void metrics(OpenTracePoint point, Map<String, String> labels)
    {
        try
        {
            // The count goes to the point number alone, with no app or form, and each call adds
            // 1.0.
            ObserveReporter.metrics(point.getNumber(), null, safeLabels(labels), 1D);
        }
        catch (Throwable t)
        {
            LOG.warn("OpenTrace metrics error: " + point.getNumber(), t);
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 安全处理标签：null 或空 Map 返回空 Map
     */
    private static Map<String, String> safeLabels(Map<String, String> labels)
    {
        // An empty or null map becomes the shared immutable empty map. A non-empty map is passed
        // as the same instance, so later changes by the caller are visible to it.
        return (null == labels || labels.isEmpty()) ? Collections.emptyMap() : labels;
    }
}
