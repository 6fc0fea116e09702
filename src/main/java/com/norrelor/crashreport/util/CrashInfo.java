/*
 * One crash record: the user, the time, the package name, version code and channel, the device
 * brand, model, SDK level and CPU ABI, and the accumulated stack traces, all held as strings.
 * CrashHandler writes it to the disk cache as JSON, and CrashUploadTask parses it back, so the
 * getter and setter names set the JSON field names. A renamed property leaves that field empty
 * when older stored records are read.
 */
package com.norrelor.crashreport.util;

import java.io.Serializable;

public class CrashInfo implements Serializable {
    private String username;             //用户名
    /**
     * Decimal string of System.currentTimeMillis taken when the record was first created.
     */
    private String timestamp;            //系统时间戳，毫秒
    private String packagename;          //包名
    /**
     * Version code as a decimal string.
     */
    private String packagecode;          //版本号
    private String packagechannel;       //APK渠道
    private String brand;                //厂商品牌
    private String model;                //设备型号
    private String sdkversion;           //安卓SDK版本
    /**
     * Preferred CPU ABI of the device.
     */
    private String cpu;                  //CPU架构
    /**
     * Concatenated stack traces of every crash since the record was created, with no separator
     * between crashes.
     */
    private String traceinfo;            //Trace信息


    public String getBrand() {
        return brand;
    }

    public String getCpu() {
        return cpu;
    }

    public String getModel() {
        return model;
    }

    public String getPackagechannel() {
        return packagechannel;
    }

    public String getPackagecode() {
        return packagecode;
    }

    public String getPackagename() {
        return packagename;
    }

    public String getSdkversion() {
        return sdkversion;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTraceinfo() {
        return traceinfo;
    }

    public String getUsername() {
        return username;
    }


    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setCpu(String cpu) {
        this.cpu = cpu;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setPackagechannel(String packagechannel) {
        this.packagechannel = packagechannel;
    }

    public void setPackagecode(String packagecode) {
        this.packagecode = packagecode;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public void setSdkversion(String sdkversion) {
        this.sdkversion = sdkversion;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setTraceinfo(String traceinfo) {
        this.traceinfo = traceinfo;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
