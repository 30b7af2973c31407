/*
 * Tests of the fixed-key label builders of OpenTraceLabels.
 */
package kd.bos.openapi.common.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class OpenTraceLabelsTest
{
    @Test
    void buildersGiveTheirFourKeysWithNullAsEmpty()
    {
        // A null argument becomes an empty string, and authResult starts as unknown until the
        // caller replaces it.
        Map<String, String> auth = OpenTraceLabels.auth(null, "api", OpenTraceLabels.VERSION_V1);
        assertEquals(Map.of("appId", "", "authResult", "unknown", "apiId", "api", "version", "v1"), auth);
        // The map is mutable, so the caller can set the outcome after building it.
        auth.put("authResult", OpenTraceLabels.AUTH_SUCCESS);
        assertEquals("success", auth.get("authResult"));

        // The second argument of rateLimit fills the resource key.
        assertEquals(Map.of("appId", "app", "resource", "", "limitType", "qps", "version", "v2"),
                OpenTraceLabels.rateLimit("app", null, "qps", OpenTraceLabels.VERSION_V2));
        assertEquals(Map.of("appId", "app", "apiId", "api", "version", "", "hitType", "hit"),
                OpenTraceLabels.preventDup("app", "api", null, "hit"));
    }
}
