/*
 * Runs the library end to end under Robolectric, the way an embedding app would. It initialises
 * the library with user info and a saved strategy, then feeds fake radio readings into a
 * CellSignalMonitor and prints what getCellInfo reports. Next it traces a route to a host and,
 * finally, runs one dial round against a StubServer. The test thread is the main looper thread, so
 * it must idle that looper while it waits for traceroute callbacks and for the dial thread to
 * finish.
 */
package com.meltara.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.meltara.basis.MeltaRa;
import com.meltara.basis.UserInfo;
import com.meltara.basis.function.strategy.data.StrategyData;
import com.meltara.basis.util.SpUtil;
import com.meltara.sqmp.function.ip.IpDialTester;
import com.meltara.sqmp.function.signal.CellSignalMonitor;
import com.meltara.ssmp.function.node.data.NodeTracerouteData;
import com.meltara.ssmp.function.traceroute.OnTracerouteListener;
import com.meltara.ssmp.function.traceroute.TracerouteManager;
import com.meltara.ssmp.function.traceroute.data.TracerouteData;
import com.meltara.ssmp.function.traceroute.data.TracerouteListData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * The example: plays the app that embeds the library. Input comes from the command line (see
 * README): -Dexample.host, -Dexample.readings and -Dexample.tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserInfo user = new UserInfo();
        user.setSpid("example-sp");
        user.setManufacturer(Build.MANUFACTURER);
        user.setModel(Build.MODEL);
        // The library is initialised before anything else, because the dial round later reports
        // the spid, manufacturer and model set here.
        MeltaRa.init(app, user);
        StrategyData strategy = new StrategyData();
        strategy.setOpt("example-opt");
        strategy.setCity("example-city");
        strategy.setProvince("example-province");
        strategy.setArea("example-area");
        strategy.setProbeId("example-probe");
        // The dial round reads this strategy back through the key; without a probeId, the dial
        // server answers with status 0 and nothing runs.
        SpUtil.save("COM_MELTARA_SCSP_STRATEGY", strategy);

        // Cell signal: readings such as gen=4,asu=20,lac=4660,cid=703506,rsrp=-95,rsrq=-10,rssnr=25,cqi=7,tac=1234,pci=77
        Map<String, Integer> r = new HashMap<>();
        // Each entry is key=value. For example, "gen=3,asu=10" yields gen 3 and asu 10. A repeated
        // key keeps its last value. An entry with no '=' or a non-integer value throws and fails
        // the run.
        for (String kv : System.getProperty("example.readings", "gen=4,asu=20,lac=4660,cid=703506,rsrp=-95,rsrq=-10,rssnr=25,cqi=7,tac=1234,pci=77").split(",")) {
            r.put(kv.split("=")[0].trim(), Integer.parseInt(kv.split("=")[1].trim()));
        }
        // The tac and pci readings are only reported with a location permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager telephony = shadowOf(tm);
        int gen = r.getOrDefault("gen", 4);
        // Only 2 and 3 pick GPRS and UMTS; any other gen, including a missing one, selects LTE.
        telephony.setNetworkType(gen == 2 ? TelephonyManager.NETWORK_TYPE_GPRS
                : gen == 3 ? TelephonyManager.NETWORK_TYPE_UMTS : TelephonyManager.NETWORK_TYPE_LTE);
        CellSignalMonitor monitor = new CellSignalMonitor(app);
        monitor.setStrengthListener(s -> System.out.println("signal strength changed"));
        monitor.setCellChangeListener((lastLac, lastCellId, lac, cellId) ->
                System.out.println("cell changed: " + lastLac + "/" + lastCellId + " -> " + lac + "/" + cellId));
        // The monitor has to be registered before the shadow setters below, so that they deliver
        // the new readings to it.
        tm.listen(monitor, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION
                | PhoneStateListener.LISTEN_CELL_INFO);
        // A missing tac or pci becomes Integer.MAX_VALUE, the Android marker for an unavailable
        // value.
        telephony.setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setCellIdentity(
                CellIdentityLteBuilder.newBuilder().setTac(r.getOrDefault("tac", Integer.MAX_VALUE))
                        .setPci(r.getOrDefault("pci", Integer.MAX_VALUE)).build()).build()));
        // rssi is derived from asu as 2 * asu - 113. For example, asu 20 gives -73 dBm.
        CellSignalStrength gsm = CellSignalStrengthGsmBuilder.newBuilder()
                .setRssi(r.containsKey("asu") ? r.get("asu") * 2 - 113 : Integer.MAX_VALUE).build();
        // LTE values that are absent are passed as Integer.MAX_VALUE, and the monitor then reports
        // them as -999.
        CellSignalStrength lte = CellSignalStrengthLteBuilder.newBuilder()
                .setRsrp(r.getOrDefault("rsrp", Integer.MAX_VALUE)).setRsrq(r.getOrDefault("rsrq", Integer.MAX_VALUE))
                .setRssnr(r.getOrDefault("rssnr", Integer.MAX_VALUE)).setCqi(r.getOrDefault("cqi", Integer.MAX_VALUE)).build();
        // GSM and LTE strengths travel together in one SignalStrength, and the monitor picks the
        // ones for the current network type.
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(gsm, lte)).build());
        GsmCellLocation location = new GsmCellLocation();
        // A missing lac or cid becomes -1.
        location.setLacAndCid(r.getOrDefault("lac", -1), r.getOrDefault("cid", -1));
        telephony.setCellLocation(location);
        // With the default readings on LTE, lac comes back as the tac 1234. The cellId is 703506 %
        // 256 = 18, the enbId is 703506 / 256 = 2748, and the rssnr is 25 / 10 = 2.
        CellSignalMonitor.CellSignalInfo info = monitor.getCellInfo();
        System.out.println("cell info (gen " + gen + "): lac=" + info.lac + " cellId=" + info.cellId + " tac=" + info.tac
                + " enbId=" + info.enbId + " pci=" + info.pci + " dbm2g=" + info.dbm2g + " dbm3g=" + info.dbm3g
                + " psc=" + info.psc + " rsrp=" + info.lteRsrp + " rsrq=" + info.lteRsrq + " rssnr=" + info.lteRssnr
                + " cqi=" + info.lteCqi);

        // Traceroute to the host given.
        NodeTracerouteData node = new NodeTracerouteData();
        node.setHost(System.getProperty("example.host", "127.0.0.1"));
        // The timeout is in milliseconds, so 2000 gives two seconds.
        node.setTimeout(2000);
        // A one-element array lets the anonymous listener set the flag that the waiting loop
        // reads.
        boolean[] done = {false};
        new TracerouteManager().startTraceroute(app, node, new OnTracerouteListener() {
            // Start leaves done unset, because a success, failure or cancel call still follows.
            public void onTracerouteStart() {
                System.out.println("traceroute to " + node.getHost() + " started");
            }

            public void onTracerouteSuccess(TracerouteListData data) {
                for (TracerouteData hop : data.getTraceroutes()) {
                    System.out.println("  hop " + hop.getTraceNum() + " " + hop.getIp() + " avg " + hop.getAvgDelayTime()
                            + " ms, min " + hop.getMinDelayTime() + " ms, max " + hop.getMaxDelayTime() + " ms");
                }
                System.out.println("traceroute to " + data.getHost() + ": " + data.getTotalNum() + " hops, average "
                        + data.getAvgDelayTime() + " ms");
                done[0] = true;
            }

            public void onTracerouteFail(int errorCode, String error) {
                System.out.println("traceroute failed: " + errorCode + " " + error);
                done[0] = true;
            }

            public void onTracerouteCancel() {
                // A cancel ends the wait without printing anything.
                done[0] = true;
            }
        });
        // Callbacks are posted to the main looper, which is this thread, so they only run while
        // idleUntil drains it. There is no timeout: if no final callback ever comes, this loops
        // forever.
        idleUntil(() -> done[0]);

        // One dial round against the stand-in servers, which print the request and the records.
        File tasks = new File(System.getProperty("example.tasks", "stubs/tasks.json"));
        // A relative tasks path is resolved against project.basedir, and an absolute path is used
        // as given.
        StubServer stub = StubServer.start(tasks.isAbsolute() ? tasks : new File(System.getProperty("project.basedir"), tasks.getPath()));
        try {
            // runTest is called off the main looper thread, as IpDialTesterTest also requires,
            // while this thread keeps idling the looper.
            Thread round = new Thread(() -> IpDialTester.getInstance().runTest());
            round.start();
            idleUntil(() -> !round.isAlive());
        } finally {
            // The stub server is stopped even when the round throws.
            stub.stop();
        }
    }

    /** This thread is the main thread: it runs the posted callbacks while it waits. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass runs every task queued on the main looper and then sleeps 10 ms before
        // checking the condition again.
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
