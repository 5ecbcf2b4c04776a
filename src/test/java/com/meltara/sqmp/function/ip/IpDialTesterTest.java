/*
 * Drives IpDialTester.runTest against a StubServer that serves the task list and collects the
 * records by topic. Each test saves user info and a strategy, serves a tasks JSON, runs one or
 * more rounds, and inspects the logged dial requests and the per-topic JSON records. The cases
 * cover the request and record fields, the wait for intervalTime between rounds, the rejection of
 * a task list with a missing field or a non-1 status, the netType codes, and the trace strings for
 * silent hops. In INSTRUMENTATION_TEST mode, the main looper has its own thread, so runTest is
 * called directly from the test thread.
 */
package com.meltara.sqmp.function.ip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.basis.util.SpUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stub.StubServer;

/** The main looper runs on its own thread, so runTest() is called from another one. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class IpDialTesterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This field is only set by serve, so every test must call serve before tearDown stops it.
     */
    private StubServer stub;

    @Before
    public void setUp() {
        // These values reappear as factory, clientFactory, clientModel, optName, city, province,
        // area and probeId in the dial request and the records.
        UserInfo user = new UserInfo();
        user.setSpid("sp-1");
        user.setManufacturer("Acme");
        user.setModel("A1");
        MeltaRa.init(app, user);
        StrategyData strategy = new StrategyData();
        strategy.setOpt("opt-1");
        strategy.setCity("city-1");
        strategy.setProvince("province-1");
        strategy.setArea("area-1");
        strategy.setProbeId("probe-1");
        SpUtil.save("COM_MELTARA_SCSP_STRATEGY", strategy);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void serve(File tasks) throws Exception {
        stub = StubServer.start(tasks);
    }

    private void serve(String tasks) throws Exception {
        // The tasks JSON is written to a temporary file, because StubServer.start takes a file.
        File file = File.createTempFile("tasks", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), tasks.getBytes());
        serve(file);
    }

    /** One task of the given tactics, reported to topic t. */
    private static String task(String tactics) {
        // The tactics text goes inside dialTactics unchanged, so an empty string gives a task with
        // no tactics. Its records land under topic "t".
        return "{\"taskId\":\"t1\",\"kafkaUrl\":\"http://tac.example:8080\",\"kafkaTopic\":\"t\",\"dialTactics\":{" + tactics + "}}";
    }

    private static String tasks(int intervalTime, String... tasks) {
        // intervalTime sets the wait before the next round. With 0, every runTest dials again, and
        // with 600 the second call in a test is skipped.
        return "{\"intervalTime\":" + intervalTime + ",\"dialTaskList\":[" + String.join(",", tasks) + "]}";
    }

    @Test
    public void roundReportsEachTaskToItsTopicOnceAnInterval() throws Exception {
        // Threads alive before the round are recorded, so that only pool threads started by the
        // round are checked at the end.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        serve(new File(System.getProperty("project.basedir"), "stubs/tasks.json"));
        IpDialTester.getInstance().runTest();

        assertEquals(1, stub.dialRequests.size());
        JSONObject request = new JSONObject(stub.dialRequests.get(0));
        assertEquals("4", request.getString("requester"));
        assertEquals("sp-1", request.getString("factory"));
        assertEquals("probe-1", request.getString("probeId"));
        assertEquals("1.5.0", request.getString("version"));
        // The ipv6 field has the form of a bracketed IPv6 address followed by two port numbers,
        // for example "[::1]:8080:8081".
        assertTrue(request.getString("ipv6"), request.getString("ipv6").matches("\\[[0-9a-f:]+]:\\d+:\\d+"));

        List<JSONObject> ping = stub.records("dial-ping");
        List<JSONObject> web = stub.records("dial-web");
        assertEquals(1, ping.size());
        assertEquals(1, web.size());
        for (JSONObject record : new JSONObject[]{ping.get(0), web.get(0)}) {
            assertEquals("202", record.getString("dataType"));
            assertEquals("sp-1", record.getString("factory"));
            assertEquals("Acme", record.getString("clientFactory"));
            assertEquals("A1", record.getString("clientModel"));
            assertEquals("opt-1", record.getString("optName"));
            assertEquals("city-1", record.getString("city"));
            assertEquals("province-1", record.getString("province"));
            assertEquals("area-1", record.getString("area"));
            assertEquals("probe-1", record.getString("probeId"));
            // Under the default active network, the test expects the report code "1".
            assertEquals("1", record.getString("netType"));
            JSONObject ipInfo = record.getJSONObject("ipInfo");
            assertEquals("127.0.0.1", ipInfo.getString("ipv4"));
            assertTrue(ipInfo.getString("ipv6").endsWith(":1"));
            assertTrue(ipInfo.getInt("ipv4Port") > 0 && ipInfo.getInt("ipv6Port") > 0);
            assertTrue(ipInfo.has("intranetIpv4"));
        }
        assertEquals("task-ping", ping.get(0).getString("dialTaskId"));
        JSONObject game = ping.get(0).getJSONArray("gameTactics").getJSONObject(0);
        assertEquals(0, game.getJSONObject("ping").getInt("errcode"));
        assertEquals(0, game.getJSONObject("ping6").getInt("errcode"));
        assertEquals("127.0.0.1,", game.getJSONObject("traceroute").getString("ip"));
        // Loss is written as a percentage with two decimals.
        assertEquals("0.00,", game.getJSONObject("traceroute").getString("lost"));
        assertEquals("::1,", game.getJSONObject("traceroute6").getString("ip"));
        JSONObject site = web.get(0).getJSONArray("websiteTactics").getJSONObject(0);
        assertEquals(200, site.getJSONObject("http").getInt("httpCode"));
        assertEquals(200, site.getJSONObject("http6").getInt("httpCode"));

        // The next round waits for intervalTime.
        IpDialTester.getInstance().runTest();
        // The counts stay at one because the second round fell inside intervalTime and sent
        // neither a request nor records.
        assertEquals(1, stub.dialRequests.size());
        assertEquals(1, stub.records("dial-ping").size());

        // The round's thread pools end with it (the stand-in's own pool ends at stop).
        stub.stop();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads named "pool-" come from default executor thread factories, and any that the
            // round created must be gone within two seconds.
            if (!before.contains(t) && t.getName().startsWith("pool-")) {
                t.join(2000);
                assertFalse(t.getName(), t.isAlive());
            }
        }
    }

    @Test
    public void statusOtherThanOneOrAMissingFieldDropsTheTaskList() throws Exception {
        String good = task("");
        // The second task lacks kafkaTopic, so the whole list is dropped and no record reaches
        // topic "t".
        serve(tasks(600, good, good.replace("\"kafkaTopic\":\"t\",", "")));
        IpDialTester.getInstance().runTest();
        assertTrue(stub.records("t").isEmpty());
        // The response was accepted, so the next round waits.
        IpDialTester.getInstance().runTest();
        // Still one request, which shows that the dropped list was an accepted response and
        // started the interval wait.
        assertEquals(1, stub.dialRequests.size());

        // Without a probeId the dial server answers status 0: nothing runs, and the next call asks again.
        SpUtil.saveLong("com.meltara.scsp.iptest.nexttime", 0);
        SpUtil.save("COM_MELTARA_SCSP_STRATEGY", null);
        stub.stop();
        serve(tasks(600, good));
        IpDialTester.getInstance().runTest();
        IpDialTester.getInstance().runTest();
        // A status-0 answer sets no wait, so both calls reach the dial server: two requests, and
        // still no records.
        assertEquals(2, stub.dialRequests.size());
        assertTrue(stub.records("t").isEmpty());
    }

    @Test
    public void netTypeIsMappedToTheReportCode() throws Exception {
        serve(tasks(0, task("")));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A type of -1 stands for no active network. Wifi maps to 3, ethernet to 2, and both
        // bluetooth and no network map to 0.
        int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_BLUETOOTH, -1};
        String[] codes = {"3", "2", "0", "0"};
        for (int i = 0; i < types.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(types[i] < 0 ? null : ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
            IpDialTester.getInstance().runTest();
            // Records accumulate over the rounds, so round i's record is at index i.
            assertEquals(codes[i], stub.records("t").get(i).getString("netType"));
        }
    }

    @Test
    public void silentHopsAndLossInTheTraceStrings() throws Exception {
        // Packets over the loopback MTU never come back: every hop is silent.
        serve(tasks(600, task("\"gameTactics\":["
                + "{\"target\":\"127.0.0.1\",\"target6\":\"::1\",\"busiType\":\"b\",\"type\":\"ping\",\"params\":"
                + "{\"times\":1,\"size\":70000,\"maxttl\":2,\"interval\":200,\"timeout\":1000,\"type\":\"icmp\"}},"
                + "{\"target\":\"127.0.0.1\",\"target6\":\"\",\"busiType\":\"b\",\"type\":\"ping\",\"params\":"
                + "{\"times\":0,\"size\":56,\"maxttl\":1,\"interval\":200,\"timeout\":1000,\"type\":\"icmp\"}}]")));
        IpDialTester.getInstance().runTest();
        JSONObject lost = stub.records("t").get(0).getJSONArray("gameTactics").getJSONObject(0);
        assertEquals("0.0.0.0,0.0.0.0,", lost.getJSONObject("traceroute").getString("ip"));
        assertEquals("100.00,100.00,", lost.getJSONObject("traceroute").getString("lost"));
        assertEquals("::,::,", lost.getJSONObject("traceroute6").getString("ip"));
        assertEquals(100, lost.getJSONObject("ping").getDouble("loss"), 0);
        // Full loss still counts as a run ping, so errcode stays 0.
        assertEquals(0, lost.getJSONObject("ping").getInt("errcode"));
        // No probe sent: errcode 1.
        JSONObject none = stub.records("t").get(0).getJSONArray("gameTactics").getJSONObject(1);
        // With times 0, no probe is sent, and errcode is 1.
        assertEquals(1, none.getJSONObject("ping").getInt("errcode"));
    }
}
