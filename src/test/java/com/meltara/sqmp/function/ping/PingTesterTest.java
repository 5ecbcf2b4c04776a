/*
 * Calls PingTester.PingTask synchronously on tactics built in the test, and checks the ping and
 * traceroute results for both address families. Loopback targets give measurable results, an
 * unresolvable IPv4 target leaves its fields null, and a tactic without params falls back to
 * default counts.
 */
package com.meltara.sqmp.function.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltara.basis.util.IpUtil;
import com.meltara.basis.util.PingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PingTesterTest {

    /**
     * The params may be null, which selects the defaults.
     */
    private static PingTester.PingTactic tactic(String target, String target6, PingTester.PingTactic.PingParams params) {
        PingTester.PingTactic tactic = new PingTester.PingTactic();
        tactic.setTarget(target);
        tactic.setTarget6(target6);
        tactic.setBusiType("game");
        tactic.setPingParams(params);
        return tactic;
    }

    @Test
    public void pingsAndTracesLoopbackOverBothFamilies() {
        PingTester.PingTactic.PingParams params = new PingTester.PingTactic.PingParams();
        params.setTimes(2);
        params.setSize(56);
        params.setMaxTtl(5);
        params.setInterval(200);
        // The unit of this timeout value is not visible in this test.
        params.setTimeout(1);
        // call runs the whole tactic on the test thread and returns once ping and traceroute are
        // both done.
        PingTester.PingResult result = new PingTester.PingTask(tactic("127.0.0.1", "::1", params)).call();

        assertEquals("127.0.0.1", result.getIp());
        assertTrue(result.getIp6().endsWith(":1"));
        for (IpUtil.PingData ping : new IpUtil.PingData[]{result.getPingData(), result.getPing6Data()}) {
            // The total equals times, 2, for each family.
            assertEquals(2, ping.getTotal());
            assertEquals(0, ping.getLossRate(), 0);
            assertTrue(ping.getAvg() > 0);
        }
        for (PingUtil.TracerouteData trace : new PingUtil.TracerouteData[]{result.getTracerouteData(), result.getTraceroute6Data()}) {
            // Loopback answers at the first hop, so each trace has exactly one hop, with 2 of 2
            // probes answered.
            assertEquals(1, trace.getList().size());
            PingUtil.TracerouteData.TracerouteTtlData hop = trace.getList().get(0);
            assertEquals(2, hop.getSuc());
            assertEquals(2, hop.getTotal());
            assertTrue(hop.getTime() > 0);
        }
        assertEquals("127.0.0.1", result.getTracerouteData().getList().get(0).getFromIp());
        assertEquals("::1", result.getTraceroute6Data().getList().get(0).getFromIp());
    }

    @Test
    public void unresolvedTargetGivesNoPingData() {
        // The IPv4 target cannot resolve, so its ping and traceroute stay null. The IPv4 address
        // given as target6 is not used for IPv6 either.
        PingTester.PingResult result = new PingTester.PingTask(tactic("no.such.host.invalid", "127.0.0.1", null)).call();
        assertNull(result.getIp());
        assertNull(result.getPingData());
        assertNull(result.getTracerouteData());
        // An IPv4 address is no IPv6 target.
        assertNull(result.getPing6Data());
    }

    @Test
    public void tacticWithoutParamsRunsWithDefaults() {
        PingTester.PingResult result = new PingTester.PingTask(tactic("127.0.0.1", null, null)).call();
        // Without params, 3 pings are sent, and the traceroute's single hop also gets 3 answered
        // probes.
        assertEquals(3, result.getPingData().getTotal());
        assertEquals(3, result.getTracerouteData().getList().get(0).getSuc());
    }
}
