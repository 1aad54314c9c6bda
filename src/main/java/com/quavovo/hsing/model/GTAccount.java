package com.quavovo.hsing.model;

/**
 * One saved login account (a row of the "account" table of the public database).
 */
public class GTAccount {
    /** uid of the account, stored in column "uid" */
    public int id;
    /** login type handed to SessionUtils.login (1/2 phone, 3 facebook, 4 token) */
    public int loginType;
    public int countryCode;
    /** phone number or login key */
    public String number;
    /** password or login token */
    public String password;
    /** time of the last login in ms */
    public long loginTimestamp;

    /**
     * Used for log lines, so the password is left out.
     */
    @Override
    public String toString() {
        return "GTAccount{id=" + id + ", loginType=" + loginType + ", countryCode=" + countryCode
                + ", number=" + number + ", loginTimestamp=" + loginTimestamp + "}";
    }
}
