/*
 * A PhoneStateListener whose telephony callbacks (signal strengths, cell location, cell info, call
 * state) overwrite cached signal and cell-identity fields; the getters and getCellInfo read those
 * caches later. Every cached value starts at CELL_DEFAULT_VALUE (-999), which also marks a reading
 * that could not be obtained. getTac and getPci query getAllCellInfo live on 4G and fall back to
 * the cache. getCellInfo uses the generation from NetUtil.Mobile.getGeneration to choose which
 * fields to copy. Cell changes go to a CellChangeListener by comparison with the last notified
 * lac/cellId, and every strength update is forwarded to a SignalStrengthListener.
 */
package com.meltara.sqmp.function.signal;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.meltara.basis.util.NetUtil;

import java.lang.reflect.Method;
import java.util.List;

public class CellSignalMonitor extends PhoneStateListener {

    /**
     * Non-static inner class because its initializers read CELL_DEFAULT_VALUE from the enclosing
     * instance, so it can only be created through a monitor; getCellInfo fills it, and fields not
     * set for the current generation keep -999.
     */
    public class CellSignalInfo {


        public int lac = CellSignalMonitor.this.CELL_DEFAULT_VALUE;        // 2G: lac, 3G: lac, 4G: tac,
        public int cellId = CellSignalMonitor.this.CELL_DEFAULT_VALUE;     // 2G: cid, 3G: cid for UMTS, bid for CDMA, 4G: ci,
        public int dbm2g = CellSignalMonitor.this.CELL_DEFAULT_VALUE;
        public int dbm3g = CellSignalMonitor.this.CELL_DEFAULT_VALUE;
        public int psc = CellSignalMonitor.this.CELL_DEFAULT_VALUE;     // 主扰码（仅适用于3G）
        public int evdoSnr = CellSignalMonitor.this.CELL_DEFAULT_VALUE;   //同步信噪比-evdoDBM 时使用
        public int lteRsrp = CellSignalMonitor.this.CELL_DEFAULT_VALUE;    // 4G: 参考信号接收功率（仅仅用于4G）
        public int lteRsrq = CellSignalMonitor.this.CELL_DEFAULT_VALUE;     // 4G: 参考信号接收质量（仅仅用于4G）
        public int lteRssnr = CellSignalMonitor.this.CELL_DEFAULT_VALUE;    // 4G: 信号与噪声差
        public int pci = CellSignalMonitor.this.CELL_DEFAULT_VALUE;         // 4G: 物理小区识别码（仅适用于4G）
        public int enbId = CellSignalMonitor.this.CELL_DEFAULT_VALUE;       // 4G: E-UTRAN NodeB ID
        public int lteCqi = CellSignalMonitor.this.CELL_DEFAULT_VALUE;       // 下行传输信道质量指示
        /**
         * Has no initializer, so it starts at 0 rather than -999; getCellInfo always assigns it.
         */
        public int tac;
    }
    
    /**
     * Receives the raw SignalStrength only after every cached field for that update has been
     * written, so the getters already reflect it.
     */
    public interface SignalStrengthListener {
        void onStrengthChanged(SignalStrength signalStrength);
    }
    
    /**
     * Fires only when lac or cellId differs from the last recorded pair, and never for the first
     * recorded location.
     */
    public interface CellChangeListener {
        void onCellChanged(int lastLac, int lastCellId, int currLac, int currCellId);
    }
    
	private Context context;
	private TelephonyManager telephonyManager;
	
	private SignalStrengthListener strengthListener;
	private CellChangeListener cellChangeListener;
	

    /** 默认基站参数值 */
    private final int CELL_DEFAULT_VALUE = -999;
    
    
    /**
     * Written from the converted GSM asu or from the EVDO dBm, and only when the generation is 3.
     */
    private int dbm3g = this.CELL_DEFAULT_VALUE;
    private int spareF = this.CELL_DEFAULT_VALUE;

    /** 2,3g 区域码 */
    private int lac = this.CELL_DEFAULT_VALUE;
    /** 2,3g 基站id */
    private int cellId = this.CELL_DEFAULT_VALUE;
    /** 主扰码（仅适用于3G） */
    private int psc = this.CELL_DEFAULT_VALUE;

    /** 4G: 参考信号接收功率（仅仅用于4G） */
    private int lteRsrp = this.CELL_DEFAULT_VALUE;
    /** 4G: 参考信号接收质量（仅仅用于4G） */
    private int lteRsrq = this.CELL_DEFAULT_VALUE;
    /** 4G: 信号与噪声差 */
    private int lteRssnr = this.CELL_DEFAULT_VALUE;
    /** 4G: 物理小区识别码（仅适用于4G） */
    private int pci = this.CELL_DEFAULT_VALUE;
    /** 下行传输信道质量指示 */
    private int lteCqi = this.CELL_DEFAULT_VALUE;
    /** 4G: 4g tac信息(lac=tac, cellId=ci) */
    private int tac = this.CELL_DEFAULT_VALUE;

    /** 2g信号强度 */
    private int dbm2g = this.CELL_DEFAULT_VALUE;
    /** 4G: E-UTRAN NodeB ID */
    private int enbId = this.CELL_DEFAULT_VALUE;
    private int spareS = this.CELL_DEFAULT_VALUE;
    
    private int callState = TelephonyManager.CALL_STATE_IDLE;


    /** 上次通知的lac位置区码 */
    private int lastLac = this.CELL_DEFAULT_VALUE;
    /** 上次通知的cellid基站id */
    private int lastCellId = this.CELL_DEFAULT_VALUE;
    
    
    /** 同步信噪比-evdoDBM 时使用 */
    private int evdoSnr = this.CELL_DEFAULT_VALUE;
    
    
	/**
	 * The context is kept for permission checks and generation lookups; getTac and getPci fetch
	 * the TelephonyManager again before each query.
	 */
	public CellSignalMonitor(Context context) {
		this.context = context;
		this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

    /**
     * 
     * 取得移动设备的TAC值(AreaCode，位置区域码)
     * 
     * <p>
     *     1)无法获取时返回默认值-999
     *     2)仅仅获取lte的tac信息
     * </p>
     * 
     * @return TAC值
     */
    @SuppressLint("NewApi")
    public int getTac() {
        // Either location permission is enough. Without both, the cell list cannot be read, so
        // CELL_DEFAULT_VALUE is returned.
        if (ActivityCompat.checkSelfPermission(this.context, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this.context,permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return CELL_DEFAULT_VALUE;
        }

        try {
            // On any generation other than 4 this returns -999 without reading the cached tac.
            if (NetUtil.Mobile.getGeneration(context) != 4) {
                return CELL_DEFAULT_VALUE;
            }

            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The first LTE entry in the list decides the result, and any exception from the query
            // or the loop is swallowed so the cached value is used.
            List<CellInfo> lists = telephonyManager.getAllCellInfo();
            for (CellInfo cellInfo : lists) {
                if (cellInfo instanceof CellInfoLte) {
                    CellIdentityLte lte = ((CellInfoLte) cellInfo).getCellIdentity();
                    // Integer.MAX_VALUE is the platform's marker for an unavailable field, and it
                    // is mapped to -999.
                    return lte.getTac() == Integer.MAX_VALUE ? CELL_DEFAULT_VALUE : lte.getTac();
                }
            }
        } catch (Exception e) {
        }

        // Reached when the list holds no LTE entry or the query failed; onCellInfoChanged stores
        // this cache without the MAX_VALUE mapping.
        return this.tac;
    }

    /** 获取4g参考信号接受功率 */
    public int getLteRsrp() {
        // The last value parsed in onSignalStrengthsChanged, which runs on every update whatever
        // the generation; -999 before the first update or when the reading failed.
        return lteRsrp;
    }

    /** 获取4g基站ID */
    public int getEnbId() {
        // Set only when a GSM cell location arrives while the generation is 4.
        return enbId;
    }

    /** 获取4g参考信号接受质量 */
    public int getLteRsrq() {
        return lteRsrq;
    }


    /** 获取4g 信号与噪声差 */
    public int getLteRssnr() {
        return lteRssnr;
    }

    /**
     * 物理小区识别码
     *
     * <p>
     *     1)无法获取时返回默认值-999
     *     2)仅仅获取lte的pci信息
     * </p>
     *
     * @return 物理小区识别码
     */
    @SuppressLint("NewApi")
    public int getPci() {
        if (ActivityCompat.checkSelfPermission(this.context, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this.context,permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return CELL_DEFAULT_VALUE;
        }

        try {

            // Same flow as getTac: 4G only, first LTE entry wins, and on failure or no LTE entry
            // the cached pci is returned.
            if (NetUtil.Mobile.getGeneration(this.context) != 4) {
                return CELL_DEFAULT_VALUE;
            }

            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> lists = telephonyManager.getAllCellInfo();
            for (CellInfo cellInfo : lists) {
                if (cellInfo instanceof CellInfoLte) {
                    CellIdentityLte cellLte = ((CellInfoLte) cellInfo).getCellIdentity();
                    return cellLte.getPci() == Integer.MAX_VALUE ? CELL_DEFAULT_VALUE : cellLte.getPci();
                } else {
                    // A non-LTE entry is skipped; with no LTE entry the cached pci is returned.
                    continue;
                }
            }
        } catch (Exception e) {
        }

        return this.pci;
    }

    /** 下行传输信道质量参数 */
    public int getLteCqi() {
        return lteCqi;
    }

    /**
     * LAC(只适用于2,3g网络)
     * <br>这里返回lac，2，3g时也是用来表示位置信息
     * @return LAC区码(CELL_DEFAULT_VALUE:-999无效)
     */
    public int getLac() {
        // On 4G this holds GsmCellLocation.getLac; getCellInfo replaces it with getTac for 4G.
        return this.lac;
    }

    /**
     * CELL ID(只适用于2,3g)
     * <br>这里返回的cellId对于2,3g来说，是基站id，对于4g来说是ci
     * @return CELL ID(CELL_DEFAULT_VALUE:-999无效)
     */
    public int getCellId() {
        // Written both by onCellLocationChanged (cid % 256 on 4G) and by onCellInfoChanged (the
        // full LTE ci), so whichever callback ran last decides the value.
        return this.cellId;
    }


    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        this.callState = state;
    }


    @SuppressLint ("NewApi")
    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        super.onCellInfoChanged(cellInfo);
        // A null or empty list leaves every cache unchanged.
        if (cellInfo == null || cellInfo.size() == 0) return;

        if (cellInfo != null && cellInfo.size() > 0) {
            // Only the first entry is examined, and if it is not LTE nothing is updated.
            CellInfo ci = cellInfo.get(0);
            if (ci instanceof CellInfoLte) {
                CellIdentityLte cl = ((CellInfoLte) ci).getCellIdentity();
                // Stored raw, so an unavailable field is kept as Integer.MAX_VALUE here, unlike
                // the mapped results of getTac and getPci.
                this.tac = cl.getTac();
                this.pci = cl.getPci();
                this.cellId = cl.getCi();
            }
        }
    }

    @Override public
    void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);

        // 获取cqi信号
        this.lteCqi = parseLteCqi(signalStrength);
        // Each parser returns -999 on any reflection or parse failure, so one missing method only
        // blanks its own field.
        this.lteRsrp = parseLteRsrp(signalStrength);
        this.lteRsrq = parseLteRsrq(signalStrength);
        this.lteRssnr = parseLteRssnr(signalStrength);

        // Read once per update; it chooses whether the converted value lands in dbm2g or dbm3g.
        int gen = NetUtil.Mobile.getGeneration(context);
   
        // The GSM branch converts asu; the CDMA branch reads dBm directly from getCdmaDbm or
        // getEvdoDbm.
        if (signalStrength.isGsm()) {
            // 2,3g共同部分
            int asu = signalStrength.getGsmSignalStrength();
            int dbm = this.CELL_DEFAULT_VALUE;

            // 这里是测试 Build.MODEL 型号去适配

            if (Build.MODEL.equalsIgnoreCase("HUAWEI P7-L00")) {
                try {
                    Method method = signalStrength.getClass().getDeclaredMethod("getWcdmaRscp");
                    method.setAccessible(true);
                    dbm = (Integer) method.invoke(signalStrength);
                } catch (Exception e) {
                }
            } else {
                // asu 0 leaves dbm at -999.
                if (asu != 0) {
                    // 由asu换算dbm值
                    if (asu < 99) {
                        // For example, asu 20 gives -113 + 40 = -73 dBm. Any asu of 99 or more
                        // gives -113, which the next check turns into -999.
                        dbm = -113 + 2 * asu;
                    } else {
                        dbm = -113;
                    }
                    if (dbm == -113)
                        dbm = this.CELL_DEFAULT_VALUE;
                }
            }

            // On 4G or an unknown generation the converted value is dropped and neither dbm field
            // changes.
            if (gen == 2) {
                dbm2g = dbm;
            } else if (gen == 3) {
                this.dbm3g = dbm;
            }

        } else {
            if (gen == 2) {
                // 2g
                int dbm = signalStrength.getCdmaDbm();
                // A zero reading leaves dbm2g at its previous value instead of resetting it.
                if (dbm != 0) {
                    // Already in dBm: only an unavailable reading (99 and above) becomes -113.
                    if (dbm >= 99) {
                        dbm = -113;
                    }

                    // A reading of exactly -113 is also treated as unavailable, while -85, for
                    // example, is stored as it is.
                    if (dbm == -113)
                        dbm2g = this.CELL_DEFAULT_VALUE;
                    else
                        dbm2g = dbm;

                }

            } else if (gen == 3) {
                // 3g
                int dbm3g = signalStrength.getEvdoDbm();
                // A zero reading keeps the previous dbm3g.
                if (dbm3g != 0) {
                    // Already in dBm: only an unavailable reading (99 and above) becomes -113.
                    if (dbm3g >= 99) {
                        dbm3g = -113;
                    }

                    if (dbm3g == -113)
                        this.dbm3g = this.CELL_DEFAULT_VALUE;
                    else
                        this.dbm3g = dbm3g;

                }

                // Updated on every 3G CDMA update, even when the dBm reading was zero.
                this.evdoSnr = signalStrength.getEvdoSnr(); // 信噪比
            }
        }

        if (strengthListener != null)
            strengthListener.onStrengthChanged(signalStrength);
    }

    /**
     * 获取基站信息：
     * 
     * <p>1)Cdma时: lac=getSystemId, cellId=getBaseStationId, psc=getNetworkId
     * <p>2)Gsm非4g时: cellId=getCid&0xffff, lac=getLac, psc=getPsc
     * <p>3)Gsm 4g时: cellId=getCid%256, lac=getLac, enbId=getCid/256, psc=getPsc
     */
    @Override
    @SuppressLint("NewApi")
    public void onCellLocationChanged(CellLocation cellLocation) {

        super.onCellLocationChanged(cellLocation);

        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation gsmCell = (GsmCellLocation) cellLocation;

            try {
                if (NetUtil.Mobile.getGeneration(context) != 4) {
                    // For example, cid 0x1234ABCD keeps its low 16 bits, 0xABCD = 43981.
                    this.cellId = gsmCell.getCid() & 0xffff; // 2/3g 取cid低16位
                    // When the low bits are 65535, lac is set to the same 65535 instead of being
                    // read.
                    if (this.cellId == 65535) {
                        this.lac = 65535;
                    } else {
                        this.lac = gsmCell.getLac();
                    }
                } else {
                    // Splits the cid into eNB id and the cell within it: cid 25601 gives cellId 1
                    // and enbId 100 (100 * 256 + 1).
                    this.cellId = gsmCell.getCid() % 256;
                    this.lac = gsmCell.getLac();
                    this.enbId = gsmCell.getCid() / 256; // 4g enbID=Cid/256
                }

                // An exception part-way leaves the fields assigned so far, and the change check
                // below still runs on them.
                this.psc = gsmCell.getPsc();

            } catch (Exception e) {
            }

        } else if (cellLocation instanceof CdmaCellLocation) {
            // Cdma基站

            CdmaCellLocation cdmaCell = (CdmaCellLocation) cellLocation;
            try {

                this.cellId = cdmaCell.getBaseStationId(); // Cdma基站id
                this.lac = cdmaCell.getSystemId(); // lac码
                // A non-positive base station id replaces both lac and cellId with 65535.
                if (this.cellId <= 0) {
                    this.lac = 65535;
                    this.cellId = 65535;

                }
                this.psc = cdmaCell.getNetworkId(); // 相当于lte的psc

            } catch (Exception e) {
            }
        }

        // 首次只记录位置，之后位置变化时通知
        if (this.lastLac == this.CELL_DEFAULT_VALUE || this.lastCellId == this.CELL_DEFAULT_VALUE){
            // If lac or cellId is still -999 (neither location type, or a failure before
            // assignment), the next call again counts as the first one.
            this.lastLac = this.lac;
            this.lastCellId = this.cellId;
            return;
        }
        // The last pair is updated even with no listener set, so a listener added later only sees
        // changes after its registration.
        if ((this.lastLac != this.lac) || (this.lastCellId != this.cellId)) {
            if (cellChangeListener != null)
                cellChangeListener.onCellChanged(this.lastLac, this.lastCellId ,this.lac, this.cellId);
            this.lastLac = this.lac;
            this.lastCellId = this.cellId;
        }
    }

    /**
     * 反射方式，获取4g 参考信号接收功率
     *
     * @param signalStrength 信号强度对象
     * @return dbm值
     */
    private int parseLteRsrp(SignalStrength signalStrength) {
        try {
            // getLteRsrp is a hidden SignalStrength method reached by reflection; a missing method
            // or a failed invoke returns -999.
            Method mt = SignalStrength.class.getDeclaredMethod("getLteRsrp");
            mt.setAccessible(true);
            int param = (Integer) mt.invoke(signalStrength);
            return param == Integer.MAX_VALUE ? CELL_DEFAULT_VALUE : param;
        } catch (Exception e) {
            return this.CELL_DEFAULT_VALUE;
        }
    }

    /**
     * 反射方式，获取4g 参考信号接收质量
     *
     * @param signalStrength 信号强度对象
     * @return rsrq值
     */
    private int parseLteRsrq(SignalStrength signalStrength) {
        try {
            Method mt = SignalStrength.class.getDeclaredMethod("getLteRsrq");
            mt.setAccessible(true);
            int param = (Integer) mt.invoke(signalStrength);
            return param == Integer.MAX_VALUE ? CELL_DEFAULT_VALUE : param;
        } catch (Exception e) {
            return this.CELL_DEFAULT_VALUE;
        }
    }


    /**
     * 反射方式，获取cqi信号, cqi是lte的信号
     * <p/>
     *
     * @param signalStrength 信号强度对象
     * @return cqi值
     */
    private int parseLteCqi(SignalStrength signalStrength) {
        try {
            Method mt = null;
            int param = this.CELL_DEFAULT_VALUE;
            // On this one Build.MODEL the value is the token at index 12 of toString() split on
            // single spaces; a short array or a non-numeric token falls to the catch and gives
            // -999.
            if (Build.MODEL.equalsIgnoreCase("HUAWEI P7-L00")) {
                String[] temp = signalStrength.toString().split(" ");
                param = Integer.parseInt(temp[12]);
            } else {
                mt = SignalStrength.class.getDeclaredMethod("getLteCqi");
                mt.setAccessible(true);
                param = (Integer) mt.invoke(signalStrength);
            }

            return param == Integer.MAX_VALUE ? CELL_DEFAULT_VALUE : param;
        } catch (Exception e) {
            return this.CELL_DEFAULT_VALUE;
        }
    }

    /**
     * 反射方式，获取信噪比
     *
     * @param signalStrength 信号强度对象
     * @return getLteRSSNR值
     */
    private int parseLteRssnr(SignalStrength signalStrength) {
        try {
            Method mt = null;
            int param = this.CELL_DEFAULT_VALUE;
            // Same model-specific path as parseLteCqi, but it reads the token at index 11.
            if (Build.MODEL.equalsIgnoreCase("HUAWEI P7-L00")) {
                String[] temp = signalStrength.toString().split(" ");
                param = Integer.parseInt(temp[11]);
            } else {
                mt = SignalStrength.class.getDeclaredMethod("getLteRssnr");
                mt.setAccessible(true);
                param = (Integer) mt.invoke(signalStrength);
            }

            // The MAX_VALUE check runs before the integer division, so raw 135 becomes 13 while an
            // unavailable value becomes -999.
            return param == Integer.MAX_VALUE ? CELL_DEFAULT_VALUE : param / 10;
        } catch (Exception e) {
            return this.CELL_DEFAULT_VALUE;
        }
    }


    /**
     * 获取当前移动连接基站的详细信息，按网络代数(2g, 3g, 4g)填充对应字段
     * @return 基站信息
     */
    public CellSignalInfo getCellInfo() {
        // Each call builds a new snapshot; on 4G getTac runs twice (once for tac, once for lac),
        // and each run queries getAllCellInfo.
        CellSignalInfo cellSignalInfo = new CellSignalInfo();
        int gen = NetUtil.Mobile.getGeneration(this.context);


        // These base values are used for every generation; a generation outside 2 to 4 gets only
        // lac, cellId and tac.
        cellSignalInfo.lac = this.getLac();
        cellSignalInfo.cellId = this.getCellId();
        cellSignalInfo.tac = this.getTac();         // 2,3g没有这个信息
        if (gen == 2) {
            cellSignalInfo.dbm2g = dbm2g;
        } else if (gen == 3) {
            cellSignalInfo.psc = psc;
            cellSignalInfo.dbm3g = dbm3g;
            cellSignalInfo.evdoSnr = evdoSnr;         // lte网络没这个信息
        } else if (gen == 4) {
            cellSignalInfo.lac = this.getTac();         // 4g的lac码，这里记录的是tac
            cellSignalInfo.cellId = this.getCellId();    // 4g的cellId，在4g下获取的是 ci
            // 4g 数据
            cellSignalInfo.lteRsrp = this.getLteRsrp();           // 参考信号接受功率，仅lte网络有
            cellSignalInfo.lteRsrq = this.getLteRsrq();           // 参考信号接受质量，仅lte网络有
            cellSignalInfo.lteRssnr = this.getLteRssnr();          // 信号与噪声比，仅lte网络有
            cellSignalInfo.pci = this.getPci();                 // 物理小区识别码, 仅lte网络有
            cellSignalInfo.lteCqi = this.getLteCqi();             // 仅lte网络有
            cellSignalInfo.enbId = this.getEnbId();
        }


        return cellSignalInfo;
    }
   
    /**
     * 信号强度变化监听器
     *
     * @param strengthListener 信号强度变化回调函数
     */
    public void setStrengthListener(SignalStrengthListener strengthListener) {
        // Passing null turns the callback off, because every call site checks for null.
        this.strengthListener = strengthListener;
    }

    /**
     * 基站变化监听器
     *
     * @param cellChangeListener 基站变化回调函数
     */
    public void setCellChangeListener(CellChangeListener cellChangeListener) {
        // Passing null stops the change notifications, but the last lac/cellId pair is still
        // tracked.
        this.cellChangeListener = cellChangeListener;
    }
}
