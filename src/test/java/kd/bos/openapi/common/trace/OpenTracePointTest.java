/*
 * Tests of the trace point catalogue's layers.
 */
package kd.bos.openapi.common.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class OpenTracePointTest
{
    @Test
    void onlyTheThreeDispatchPointsAreEntries()
    {
        // The expected set names every point whose isEntry is true, so adding or removing an entry
        // point means updating it here.
        Set<OpenTracePoint> entries = EnumSet.noneOf(OpenTracePoint.class);
        for (OpenTracePoint point : OpenTracePoint.values())
        {
            if (point.isEntry())
            {
                entries.add(point);
            }
        }
        assertEquals(EnumSet.of(OpenTracePoint.V3_DISPATCH, OpenTracePoint.V2_DISPATCH, OpenTracePoint.API_INVOKE),
                entries);
    }
}
