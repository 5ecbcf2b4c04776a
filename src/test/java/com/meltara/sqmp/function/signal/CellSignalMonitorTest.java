/*
 * Feeds telephony state through ShadowTelephonyManager into a registered CellSignalMonitor, and
 * checks the values it converts. The readings follow the current network type: LTE fields, asu
 * turned into dBm for 2G and 3G, CDMA and EVDO dBm kept as read, and -999 for anything
 * unavailable. It also covers cid masking, cell-change callbacks, and the permission and network
 * checks for tac and pci. The listeners append to calls, so tests can check which callbacks fired
 * and in what order.
 */
package com.meltara.sqmp.function.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Before;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellSignalMonitorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowTelephonyManager telephony;
    private CellSignalMonitor monitor;
    /**
     * This list records listener calls in order: "strength" for signal updates and
     * "lastLac/lastCellId -> lac/cellId" for cell changes.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        telephony = shadowOf(tm);
        monitor = new CellSignalMonitor(app);
        monitor.setStrengthListener(s -> calls.add("strength"));
        monitor.setCellChangeListener((lastLac, lastCellId, lac, cellId) ->
                calls.add(lastLac + "/" + lastCellId + " -> " + lac + "/" + cellId));
        // The listeners are set before listen, so that the updates pushed by later shadow setters
        // reach them.
        tm.listen(monitor, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION
                | PhoneStateListener.LISTEN_CELL_INFO);
    }

    private static SignalStrength lte(int rsrp, int rsrq, int rssnr, int cqi) {
        CellSignalStrength lte = CellSignalStrengthLteBuilder.newBuilder()
                .setRsrp(rsrp).setRsrq(rsrq).setRssnr(rssnr).setCqi(cqi).build();
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(lte)).build();
    }

    /** A GSM reading of the given asu: asu = (rssi + 113) / 2, 99 when unknown. */
    private static SignalStrength asu(int asu) {
        CellSignalStrength gsm = CellSignalStrengthGsmBuilder.newBuilder()
                .setRssi(asu == 99 ? Integer.MAX_VALUE : asu * 2 - 113).build();
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(gsm)).build();
    }

    private static GsmCellLocation location(int lac, int cid) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        return location;
    }

    private static List<CellInfo> lteCell(int tac, int pci, int ci) {
        return Collections.singletonList(CellInfoLteBuilder.newBuilder()
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(tac).setPci(pci).setCi(ci).build()).build());
    }

    @Test
    public void lteReadingsComeBackFromGetCellInfo() {
        // The permission is needed for tac and pci, as the last test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setAllCellInfo(lteCell(1234, 77, 180000));
        telephony.setSignalStrength(lte(-95, -10, 25, 7));
        telephony.setCellLocation(location(4660, 703506));

        CellSignalMonitor.CellSignalInfo info = monitor.getCellInfo();
        // There is a single "strength" call: the first cell location is only recorded, and no
        // change is reported.
        assertEquals(Collections.singletonList("strength"), calls);
        // On LTE, lac is taken from the tac 1234 and not from the location's 4660.
        assertEquals(1234, info.lac);
        assertEquals(1234, info.tac);
        assertEquals(77, info.pci);
        // cellId and enbId split the location cid, not the CellInfo ci 180000: 703506 % 256 = 18
        // and 703506 / 256 = 2748.
        assertEquals(703506 % 256, info.cellId);
        assertEquals(703506 / 256, info.enbId);
        assertEquals(-95, info.lteRsrp);
        assertEquals(-10, info.lteRsrq);
        // rssnr is divided by 10 in integer arithmetic, so 25 becomes 2.
        assertEquals(25 / 10, info.lteRssnr);
        assertEquals(7, info.lteCqi);
        // No GSM or UMTS reading was given, so both report -999.
        assertEquals(-999, info.dbm2g);
        assertEquals(-999, info.dbm3g);
    }

    @Test
    public void asuBecomesDbmOfTheCurrentGeneration() {
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
        telephony.setSignalStrength(asu(20));
        // The dBm value is 2 * asu - 113, so asu 20 gives -73 on 2G and asu 10 gives -93 on 3G.
        assertEquals(-73, monitor.getCellInfo().dbm2g);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        telephony.setSignalStrength(asu(10));
        assertEquals(-93, monitor.getCellInfo().dbm3g);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setSignalStrength(asu(5));
        // The asu 5 reading taken on LTE overwrote neither the 2G nor the 3G value, which stay at
        // -73 and -93.
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
        assertEquals(-73, monitor.getCellInfo().dbm2g);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(-93, monitor.getCellInfo().dbm3g);
        // asu 0 and 99 carry no reading: -999.
        for (int a : new int[]{0, 99}) {
            // Setting asu 20 first ensures that the -999 comes from a, and not from an earlier
            // value.
            telephony.setSignalStrength(asu(20));
            telephony.setSignalStrength(asu(a));
            assertEquals(-999, monitor.getCellInfo().dbm3g);
        }
    }

    @Test
    public void cdmaAndEvdoDbmAreKeptAsRead() {
        SignalStrength cdma = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(new CellSignalStrengthCdma(-90, -100, -85, -100, 5))).build();
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_1xRTT);
        telephony.setSignalStrength(cdma);
        // On 1xRTT, the CDMA dBm goes to dbm2g, and on EVDO_A, the EVDO dBm goes to dbm3g.
        assertEquals(-90, monitor.getCellInfo().dbm2g);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_EVDO_A);
        telephony.setSignalStrength(cdma);
        assertEquals(-85, monitor.getCellInfo().dbm3g);
    }

    @Test
    public void unavailableLteValuesAreDefault() {
        telephony.setSignalStrength(lte(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE));
        // Every unavailable LTE value comes back as -999.
        assertEquals(Arrays.asList(-999, -999, -999, -999),
                Arrays.asList(monitor.getLteRsrp(), monitor.getLteRsrq(), monitor.getLteRssnr(), monitor.getLteCqi()));
    }

    @Test
    public void secondAndThirdGenerationKeepTheLow16BitsOfCid() {
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        telephony.setCellLocation(location(4660, 0x0ABC1234));
        // On 2G and 3G, only the low 16 bits of the cid are kept: 0x0ABC1234 gives 0x1234, which
        // is 4660.
        assertEquals(0x1234, monitor.getCellId());
        assertEquals(4660, monitor.getLac());
        telephony.setCellLocation(location(4660, 0x0ABCFFFF));
        assertEquals(65535, monitor.getCellId());
        assertEquals(65535, monitor.getLac());
    }

    @Test
    public void firstLocationIsRecordedAndLaterChangesAreReported() {
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
        // The first location only becomes the baseline, and a repeat of the same lac and cid
        // reports nothing.
        telephony.setCellLocation(location(100, 200));
        assertTrue(calls.isEmpty());
        telephony.setCellLocation(location(100, 200));
        assertTrue(calls.isEmpty());
        telephony.setCellLocation(location(101, 300));
        // A change reports the previous lac and cid and then the new ones.
        assertEquals(Collections.singletonList("100/200 -> 101/300"), calls);
    }

    @Test
    public void tacAndPciNeedLocationPermissionAndLte() {
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setAllCellInfo(lteCell(1234, 77, 180000));
        // Without a location permission, tac and pci are -999, even on LTE.
        assertEquals(-999, monitor.getTac());
        assertEquals(-999, monitor.getPci());
        // The coarse permission is enough.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(1234, monitor.getTac());
        assertEquals(77, monitor.getPci());
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        // Off LTE, tac is -999 again, even with the permission granted.
        assertEquals(-999, monitor.getTac());
    }
}
