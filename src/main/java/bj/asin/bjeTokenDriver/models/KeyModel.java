/*
 * Describes one key entry: common name, alias, expiry date, OID and assurance level. Fields are
 * set through the full constructor or through setters, and any null field is omitted from the JSON
 * output.
 */
package bj.asin.bjeTokenDriver.models;

import bj.asin.bjeTokenDriver.payload.enums.AssuranceLevel;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class KeyModel {
    private String cn;
    private String alias;
    /**
     * The setter and constructor store the given mutable Date reference as is, and the getter
     * returns that same reference.
     */
    private Date expireAt;
    private String oid;
    private AssuranceLevel assuranceLevel;

    /**
     * Returns only the common name, so a list of these displays as names, and a null cn gives
     * null.
     */
    @Override
    public String toString() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setExpireAt(Date expireAt) {
        this.expireAt = expireAt;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public void setAssuranceLevel(AssuranceLevel assuranceLevel) {
        this.assuranceLevel = assuranceLevel;
    }

    public String getCn() {
        return cn;
    }

    public String getAlias() {
        return alias;
    }

    public Date getExpireAt() {
        return expireAt;
    }

    public String getOid() {
        return oid;
    }

    public AssuranceLevel getAssuranceLevel() {
        return assuranceLevel;
    }

    public KeyModel() {
    }

    /**
     * Sets all five fields at once; any of them may be null, since nothing is checked here.
     */
    public KeyModel(String cn, String alias, Date expireAt, String oid, AssuranceLevel assuranceLevel) {
        this.cn = cn;
        this.alias = alias;
        this.expireAt = expireAt;
        this.oid = oid;
        this.assuranceLevel = assuranceLevel;
    }
}
