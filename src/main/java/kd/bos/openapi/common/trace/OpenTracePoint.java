/*
 * Lists every open-platform trace point with its reporter number, layer, default cost threshold in
 * milliseconds and default data-count threshold. OpenTraceHelper reads the number for every
 * report. It reads the two thresholds only in startRecord, where only values above zero are set on
 * the record, so -1 means the reporter keeps its own default.
 */
package kd.bos.openapi.common.trace;

/**
 * 开放平台 Trace 埋点点位定义
 *
 * <p>点位分为4层结构：</p>
 * <ul>
 *   <li>第一层（ENTRY）：请求入口，Dispatcher 层</li>
 *   <li>第二层（SUB_CHAIN）：子链路节点</li>
 *   <li>第三层（EVENT）：事件埋点，计数</li>
 *   <li>第四层（CORE）：基建层，鉴权/防重等公共逻辑</li>
 * </ul>
 *
 * <p>每个点位预设默认阈值，-1 表示不设阈值。</p>
 */
public enum OpenTracePoint
{

    // ==================== 第一层：请求入口（Dispatcher 层） ====================
    /** V3 请求入口 */
    V3_DISPATCH("b4b_open_v3_dispatch", TraceType.ENTRY, -1, -1),
    /** V2 请求入口 */
    V2_DISPATCH("b4b_open_v2_dispatch", TraceType.ENTRY, -1, -1),
    /** V1 请求入口 */
    API_INVOKE("b4b_open_api_invoke", TraceType.ENTRY, -1, -1),

    // ==================== 第二层：子链路节点 ====================
    OP_EXECUTE("bos_open_op_execute", TraceType.SUB_CHAIN, 3000, -1),
    /**
     * Arguments are number, layer, cost threshold in milliseconds and data-count threshold. Here a
     * save has 1500 ms and 100 records.
     */
    API_SAVE("bos_open_api_save", TraceType.SUB_CHAIN, 1500, 100),
    API_QUERY("bos_open_api_query", TraceType.SUB_CHAIN, 1500, 500),
    API_DELETE("bos_open_api_delete", TraceType.SUB_CHAIN, 1500, 100),
    CUSTOM_API("bos_open_custom_api", TraceType.SUB_CHAIN, 1500, -1),
    SCRIPT_EXECUTE("bos_open_script_execute", TraceType.SUB_CHAIN, 1500, -1),
    API_ENTRY_APPEND("bos_open_api_entry_append", TraceType.SUB_CHAIN, 1500, 100),
    API_ENTRY_DELETE("bos_open_api_entry_delete", TraceType.SUB_CHAIN, 1500, 100),
    API_STATUS_CHANGE("bos_open_api_status_change", TraceType.SUB_CHAIN, 1500, 100),
    QUERY_TOTAL_COUNT("bos_open_api_query_count", TraceType.SUB_CHAIN, 1500, -1),
    INIT_IMPORT_DATA("bos_open_init_import_data", TraceType.SUB_CHAIN, 1500, 100),
    MICRO_API("bos_open_micro_api", TraceType.SUB_CHAIN, 1500, -1),
    API_TEST("bos_open_api_test", TraceType.SUB_CHAIN, 3000, -1),
    SCRIPT_DEBUG("bos_open_script_debug", TraceType.SUB_CHAIN, 60000, -1),
    CLOUD_UPDATE("bos_open_cloud_update", TraceType.SUB_CHAIN, 3000, -1),
    /**
     * An import may run for 30000 ms, but its data-count limit is the lowest of all points: 10
     * records.
     */
    API_IMPORT("bos_open_api_import", TraceType.SUB_CHAIN, 30000, 10),

    // ==================== 第三层：事件埋点（count 计数） ====================
    /** 限流触发事件 */
    API_RATELIMIT("bos_open_api_ratelimit", TraceType.EVENT, -1, -1),
    /** 错误事件 */
    API_ERROR("bos_open_api_error", TraceType.EVENT, -1, -1),

    // ==================== 第四层：基建层 ====================
    /** 鉴权延迟 */
    AUTH("bos_open_api_auth", TraceType.CORE, 200, -1),
    /** 防重命中次数 */
    PREVENT_DUP("bos_open_prevent_dup", TraceType.CORE, -1, -1);

    /**
     * The identifier sent to ObserveReporter and also written into the helper's warning logs.
     */
    private final String number;
    /**
     * Within this library the layer is read only by isEntry.
     */
    private final TraceType type;
    /**
     * Applied by startRecord as the record's cost threshold only when it is greater than zero.
     */
    private final long defaultThreshold;
    /**
     * Applied by startRecord as the record's data-count threshold only when it is greater than
     * zero.
     */
    private final long defaultDataCountThreshold;

    OpenTracePoint(String number, TraceType type, long defaultThreshold, long defaultDataCountThreshold)
    {
        this.number = number;
        this.type = type;
        this.defaultThreshold = defaultThreshold;
        this.defaultDataCountThreshold = defaultDataCountThreshold;
    }

    public String getNumber()
    {
        return number;
    }

    public TraceType getType()
    {
        return type;
    }

    /** 默认耗时告警阈值（ms），-1 表示不设阈值 */
    public long getDefaultThreshold()
    {
        return defaultThreshold;
    }

    /** 默认数据量告警阈值，-1 表示不设阈值 */
    public long getDefaultDataCountThreshold()
    {
        return defaultDataCountThreshold;
    }

    /** 是否为入口点（请求入口，Dispatcher 层） */
    public boolean isEntry()
    {
        // True only for V3_DISPATCH, V2_DISPATCH and API_INVOKE.
        return type == TraceType.ENTRY;
    }

    /**
     * Trace 类型枚举
     */
    public enum TraceType
    {
        /** 第一层：请求入口 */
        ENTRY,
        /** 第二层：子链路节点 */
        SUB_CHAIN,
        /** 第三层：事件埋点 */
        EVENT,
        /** 第四层：基建层 */
        CORE
    }
}
