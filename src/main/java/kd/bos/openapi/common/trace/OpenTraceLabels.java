/*
 * Builds new, mutable HashMaps of trace labels with fixed keys for authentication, rate limiting
 * and duplicate prevention, ready to pass to OpenTraceHelper. Each key is always present, because
 * null values are stored as "".
 */
package kd.bos.openapi.common.trace;

import java.util.HashMap;
import java.util.Map;

/**
 * 开放平台标签管理工具类
 *
 * <p>各标签字段通过各自静态方法生成，key 固定，调用方只传 value。</p>
 */
public final class OpenTraceLabels
{
    // ====================统一版本号常量====================
    /**
     * These version values are meant for the "version" label of each builder; the builders
     * themselves accept any string.
     */
    public static final String VERSION_V1 = "v1";
    public static final String VERSION_V2 = "v2";
    public static final String VERSION_V3 = "v3";

    // ==================== authResult 常量 ====================
    /**
     * The authResult values; auth() always starts the label at AUTH_UNKNOWN.
     */
    public static final String AUTH_UNKNOWN = "unknown";
    public static final String AUTH_SUCCESS = "success";
    public static final String AUTH_FAIL = "fail";

    private OpenTraceLabels()
    {
    }

    /** null 转空字符串 */
    private static String nvl(String v)
    {
        // Keeps the label values non-null, so a missing argument shows up as an empty label and
        // not as a null entry.
        return null != v ? v : "";
    }

    /**
     * 创建鉴权标签
     */
    public static Map<String, String> auth(String appId, String apiId, String version)
    {
        Map<String, String> labels = new HashMap<>(4);
        labels.put("appId", nvl(appId));
        // The result is not known yet when the map is built. Because the map is mutable, the
        // caller can put AUTH_SUCCESS or AUTH_FAIL into it once authentication finishes.
        labels.put("authResult", AUTH_UNKNOWN);
        labels.put("apiId", nvl(apiId));
        labels.put("version", nvl(version));
        return labels;
    }

    /**
     * 创建限流标签
     */
    public static Map<String, String> rateLimit(String appId, String resource, String limitType, String version)
    {
        // Every argument, including the limit type, is stored as given, apart from null becoming
        // "".
        Map<String, String> labels = new HashMap<>(4);
        labels.put("appId", nvl(appId));
        labels.put("resource", nvl(resource));
        labels.put("limitType", nvl(limitType));
        labels.put("version", nvl(version));
        return labels;
    }

    /**
     * 创建防重标签
     */
    public static Map<String, String> preventDup(String appId, String apiId, String version, String hitType)
    {
        // hitType is taken as a free-form string; no constants are defined for it here.
        Map<String, String> labels = new HashMap<>(4);
        labels.put("appId", nvl(appId));
        labels.put("apiId", nvl(apiId));
        labels.put("version", nvl(version));
        labels.put("hitType", nvl(hitType));
        return labels;
    }
}
