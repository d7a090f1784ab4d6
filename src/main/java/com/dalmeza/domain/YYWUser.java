package com.dalmeza.domain;

/**
 * A plain user record, with the type of the static YYWMain.mUser slot.
 */
public class YYWUser {
    public String uid;
    public String userName;
    public String token;
}
