/*
 * Runs TracerouteManager against loopback, a null node, an empty host and a fake traceroute
 * script, and records every listener callback as a string in events. Callbacks reach the listener
 * through the Robolectric main looper, so idleUntil must pump that looper before the event
 * sequence and the parsed TracerouteListData are checked. fakeTraceroute writes a shell script
 * named traceroute into the app's files directory. The last two tests expect the manager to run
 * that script, so its canned output decides the parse.
 */
package com.meltara.ssmp.function.traceroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.ssmp.function.node.data.NodeTracerouteData;
import com.meltara.ssmp.function.traceroute.data.TracerouteData;
import com.meltara.ssmp.function.traceroute.data.TracerouteListData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracerouteManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds callback names in arrival order, with fail codes appended, so one assertEquals checks
     * both order and content.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Set only by onTracerouteSuccess. A test that ends in fail or cancel leaves the previous
     * value.
     */
    private TracerouteListData result;

    private final OnTracerouteListener listener = new OnTracerouteListener() {
        public void onTracerouteStart() { events.add("start"); }
        public void onTracerouteSuccess(TracerouteListData data) { result = data; events.add("success"); }
        public void onTracerouteFail(int errorCode, String error) { events.add("fail " + errorCode); }
        public void onTracerouteCancel() { events.add("cancel"); }
    };

    @Before
    public void setUp() {
        // Runs before each test with an empty UserInfo. noUserInfoGivesNoCallback re-initializes
        // with null afterwards.
        MeltaRa.init(context, new UserInfo());
    }

    private static NodeTracerouteData node(String host) {
        NodeTracerouteData node = new NodeTracerouteData();
        node.setHost(host);
        node.setTimeout(2000);
        return node;
    }

    /** Runs the main looper until the listener has had n calls, or for at most ms. */
    private void idleUntil(int n, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (events.size() < n && System.currentTimeMillis() < end) {
            // Idling runs the tasks posted to the main looper, and the short sleep lets the
            // manager's background work progress. On timeout the loop just returns, and the
            // following assertions report what arrived.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A traceroute in the files directory that prints the given output after sleeping s seconds. */
    private void fakeTraceroute(double sleep, String output) throws Exception {
        File script = new File(context.getFilesDir(), "traceroute");
        // The quoted 'EOF' stops the shell from expanding $ or backticks in the output. The output
        // must end with a newline so that EOF sits on its own line.
        Files.write(script.toPath(), ("#!/bin/sh\nsleep " + sleep + "\ncat <<'EOF'\n" + output + "EOF\n").getBytes());
        // If the file can't be made executable the manager could not run it, so the test fails
        // here instead.
        assertTrue(script.setExecutable(true));
    }

    @Test
    public void tracesLoopbackWithAndWithoutConfig() throws Exception {
        TraceroutConfig config = new TraceroutConfig();
        config.setTraceroutTimeOut(1);
        // The first pass uses no config and the second a one-unit traceroute timeout. Both must
        // give the same single-hop result.
        for (TraceroutConfig c : Arrays.asList(null, config)) {
            events.clear();
            new TracerouteManager().startTraceroute(context, node("127.0.0.1"), c, listener);
            idleUntil(2, 20000);
            assertEquals(Arrays.asList("start", "success"), events);
            assertEquals("127.0.0.1", result.getHost());
            assertEquals(1, result.getTotalNum());
            TracerouteData hop = result.getTraceroutes().get(0);
            assertEquals(1, hop.getTraceNum());
            assertEquals("127.0.0.1", hop.getIp());
            assertTrue(hop.getMaxDelayTime() > 0 && hop.getMinDelayTime() <= hop.getAvgDelayTime()
                    && hop.getAvgDelayTime() <= hop.getMaxDelayTime());
            // With only one hop, the list average equals that hop's average.
            assertEquals(hop.getAvgDelayTime(), result.getAvgDelayTime(), 1e-9);
        }
    }

    @Test
    public void nullNodeFailsWith30302() throws Exception {
        new TracerouteManager().startTraceroute(context, null, listener);
        idleUntil(2, 5000);
        assertEquals(Arrays.asList("start", "fail 30302"), events);
    }

    @Test
    public void untraceableHostFailsWith30301() throws Exception {
        new TracerouteManager().startTraceroute(context, node(""), listener);
        idleUntil(2, 20000);
        assertEquals(Arrays.asList("start", "fail 30301"), events);
    }

    @Test
    public void noUserInfoGivesNoCallback() throws Exception {
        MeltaRa.init(context, null);
        new TracerouteManager().startTraceroute(context, node("127.0.0.1"), listener);
        // No event is expected, so this always waits the full 1.5 seconds.
        idleUntil(1, 1500);
        assertTrue(events.isEmpty());
    }

    @Test
    public void stopGivesExactlyOneCancel() throws Exception {
        // The script sleeps one second, so the stop after 200 ms lands while the trace is still
        // running.
        fakeTraceroute(1, "traceroute to node.example (192.0.2.9), 30 hops max\n 1  192.0.2.9 (192.0.2.9)  1.0 ms\n");
        TracerouteManager manager = new TracerouteManager();
        manager.startTraceroute(context, node("node.example"), listener);
        Thread.sleep(200);
        manager.stopTraceroute();
        // A second stop must not produce a second cancel.
        manager.stopTraceroute();
        // Waits up to 2 seconds for a possible third event. Any success or fail callback breaks
        // the allMatch check below.
        idleUntil(3, 2000);
        assertEquals(1, events.stream().filter("cancel"::equals).count());
        assertTrue(events.stream().allMatch(e -> e.equals("start") || e.equals("cancel")));
    }

    @Test
    public void parsesMultiHopOutputAndTrimsTheSilentTail() throws Exception {
        // Expected parse: hop 1 averages 1, 2, 3 to 2 (min 1, max 3). Hop 2's two responders each
        // become an entry with traceNum 2, averaging 10 and 20, with the * skipped. Hop 3 is all
        // stars, so its ip is null and its average 0. Hop 4 averages 5 and 7 to 6 and still yields
        // the parenthesized address despite its name. The silent hop 5 at the end is dropped.
        fakeTraceroute(0, "traceroute to node.example (203.0.113.9), 30 hops max, 60 byte packets\n"
                + " 1  gw (192.0.2.1)  1.000 ms  2.000 ms  3.000 ms\n"
                + " 2  a (198.51.100.1)  10.000 ms b (198.51.100.2)  20.000 ms *\n"
                + " 3  * * *\n"
                + " 4  ms.node.example (203.0.113.9)  5.000 ms *  7.000 ms\n"
                + " 5  * * *\n");
        new TracerouteManager().startTraceroute(context, node("node.example"), listener);
        idleUntil(2, 5000);
        assertEquals(Arrays.asList("start", "success"), events);
        List<TracerouteData> hops = result.getTraceroutes();
        // The total counts entries, not hop numbers: hops 1 to 4 give 5 entries because hop 2 has
        // two.
        assertEquals(5, result.getTotalNum());
        String[] ips = {"192.0.2.1", "198.51.100.1", "198.51.100.2", null, "203.0.113.9"};
        int[] nums = {1, 2, 2, 3, 4};
        double[] avgs = {2, 10, 20, 0, 6};
        for (int i = 0; i < 5; i++) {
            assertEquals(ips[i], hops.get(i).getIp());
            assertEquals(nums[i], hops.get(i).getTraceNum());
            assertEquals(avgs[i], hops.get(i).getAvgDelayTime(), 1e-9);
        }
        assertEquals(1, hops.get(0).getMinDelayTime(), 1e-9);
        assertEquals(3, hops.get(0).getMaxDelayTime(), 1e-9);
        assertEquals(7, hops.get(4).getMaxDelayTime(), 1e-9);
        // The list average skips the silent hop: (2 + 10 + 20 + 6) / 4 = 9.5.
        assertEquals(9.5, result.getAvgDelayTime(), 1e-9);
    }
}
