/*
 * Holds one ad's fields as plain values, each with a getter and setter. Setters store what they
 * are given with no check or conversion, so an unset string reads as null and an unset int as 0.
 * The keys match the JSON objects that the tests and the stub server put in the answer's ad array.
 */
package com.jalnotra.adfill.ad;

/**
 * 应答中的一条广告 (第二部分).
 */
public class AdInfo {
    private String aic;
    private String ai;
    /**
     * Stays a string even when it lists pictures: the tests send it as JSON array text such as
     * ["banner.png"], so any list inside it is still text here.
     */
    private String api;
    private String al;
    private String abi;
    private String abc;
    private String atc;
    private String ast;
    private String ati;
    private int at;
    private String adi;
    private String ate;
    /**
     * On every ad it answers, the stub server puts its own base address here and that base plus
     * /img/ in giu.
     */
    private String su;
    private String giu;
    private int act;
    private String apn;
    private int src;

    public String getAic() { return aic; }

    public void setAic(String aic) { this.aic = aic; }

    public String getAi() { return ai; }

    public void setAi(String ai) { this.ai = ai; }

    public String getApi() { return api; }

    public void setApi(String api) { this.api = api; }

    public String getAl() { return al; }

    public void setAl(String al) { this.al = al; }

    public String getAbi() { return abi; }

    public void setAbi(String abi) { this.abi = abi; }

    public String getAbc() { return abc; }

    public void setAbc(String abc) { this.abc = abc; }

    public String getAtc() { return atc; }

    public void setAtc(String atc) { this.atc = atc; }

    public String getAst() { return ast; }

    public void setAst(String ast) { this.ast = ast; }

    public String getAti() { return ati; }

    public void setAti(String ati) { this.ati = ati; }

    public int getAt() { return at; }

    public void setAt(int at) { this.at = at; }

    public String getAdi() { return adi; }

    public void setAdi(String adi) { this.adi = adi; }

    public String getAte() { return ate; }

    public void setAte(String ate) { this.ate = ate; }

    public String getSu() { return su; }

    public void setSu(String su) { this.su = su; }

    public String getGiu() { return giu; }

    public void setGiu(String giu) { this.giu = giu; }

    public int getAct() { return act; }

    public void setAct(int act) { this.act = act; }

    public String getApn() { return apn; }

    public void setApn(String apn) { this.apn = apn; }

    public int getSrc() { return src; }

    public void setSrc(int src) { this.src = src; }
}
