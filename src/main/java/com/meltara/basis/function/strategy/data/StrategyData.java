/*
 * Serializable holder for the operator, city, province, area and probe id that SpUtil stores as
 * Base64 text and reads back.
 */
package com.meltara.basis.function.strategy.data;

import java.io.Serializable;

/**
 * 探针策略，应用以 SpUtil.save("COM_MELTARA_SCSP_STRATEGY", data) 保存
 */
public class StrategyData implements Serializable {
    /**
     * Fixed so data saved through SpUtil still deserializes after compatible field changes;
     * changing it makes SpUtil.get return null for earlier saves.
     */
    private static final long serialVersionUID = 1L;

    private String opt;         // 运营商
    private String city;        // 城市
    private String province;    // 省份
    private String area;        // 地域
    private String probeId;     // 探针ID

    public String getOpt() {
        return opt;
    }

    public void setOpt(String opt) {
        this.opt = opt;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getProbeId() {
        return probeId;
    }

    public void setProbeId(String probeId) {
        this.probeId = probeId;
    }
}
