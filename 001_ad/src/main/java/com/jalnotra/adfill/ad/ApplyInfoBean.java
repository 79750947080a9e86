/*
 * Holds a second set of ad request values as a plain mutable bean, mostly under short field names.
 * Each getter and setter touches only its own field and does no checks; int fields start at 0 and
 * String fields at null. getDevType is a second reader of db, so db has two getters and one
 * setter.
 */
package com.jalnotra.adfill.ad;

/**
 * 第二部分广告请求的参数.
 */
public class ApplyInfoBean {
    private String keyAdView;
    private int ac;
    private int st;
    private int sy;
    private int cv;
    private int sv;
    private String as;
    private String ud;
    private String an;
    private String bi;
    private String to;
    private int ro;
    private String db;
    private String re;
    private int src;
    private String nt;
    private String du;
    /**
     * lat and lon are Strings, so coordinates arrive already formatted. Utils.getLocation returns
     * them as {longitude, latitude}, so the two must not be swapped if they are copied here.
     */
    private String lat;
    private String lon;
    /**
     * tm and the other int fields default to 0, and that cannot be told apart from an explicit 0.
     */
    private int tm;
    private String aid;
    private String ti;
    private String se;

    public String getKeyAdView() { return keyAdView; }

    public void setKeyAdView(String keyAdView) { this.keyAdView = keyAdView; }

    public int getAc() { return ac; }

    public void setAc(int ac) { this.ac = ac; }

    public int getSt() { return st; }

    public void setSt(int st) { this.st = st; }

    public int getSy() { return sy; }

    public void setSy(int sy) { this.sy = sy; }

    public int getCv() { return cv; }

    public void setCv(int cv) { this.cv = cv; }

    public int getSv() { return sv; }

    public void setSv(int sv) { this.sv = sv; }

    public String getAs() { return as; }

    public void setAs(String as) { this.as = as; }

    public String getUd() { return ud; }

    public void setUd(String ud) { this.ud = ud; }

    public String getAn() { return an; }

    public void setAn(String an) { this.an = an; }

    public String getBi() { return bi; }

    public void setBi(String bi) { this.bi = bi; }

    public String getTo() { return to; }

    public void setTo(String to) { this.to = to; }

    public int getRo() { return ro; }

    public void setRo(int ro) { this.ro = ro; }

    public String getDb() { return db; }

    /**
     * Changing db here also changes what getDevType returns, because both read this field.
     */
    public void setDb(String db) { this.db = db; }

    public String getRe() { return re; }

    public void setRe(String re) { this.re = re; }

    public int getSrc() { return src; }

    public void setSrc(int src) { this.src = src; }

    public String getNt() { return nt; }

    public void setNt(String nt) { this.nt = nt; }

    public String getDu() { return du; }

    public void setDu(String du) { this.du = du; }

    public String getLat() { return lat; }

    public void setLat(String lat) { this.lat = lat; }

    public String getLon() { return lon; }

    public void setLon(String lon) { this.lon = lon; }

    public int getTm() { return tm; }

    public void setTm(int tm) { this.tm = tm; }

    public String getAid() { return aid; }

    public void setAid(String aid) { this.aid = aid; }

    public String getTi() { return ti; }

    public void setTi(String ti) { this.ti = ti; }

    public String getSe() { return se; }

    public void setSe(String se) { this.se = se; }

    /** 设备类型, 即 db 的值. */
    public String getDevType() { return db; }
}
