/*
 * Plain holder for the spid, manufacturer and model strings handed to MeltaRa.init; every field
 * stays null until its setter is called, and nothing here checks the values.
 */
package com.meltara.basis;

/**
 * 用户信息，厂商和机型由应用从 android.os.Build 填入
 */
public class UserInfo {
    private String spid;
    private String manufacturer;
    private String model;

    public String getSpid() {
        return spid;
    }

    public void setSpid(String spid) {
        this.spid = spid;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
