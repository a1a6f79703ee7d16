package bj.asin.bjeTokenDriver.utils;

import java.net.URL;
import java.security.MessageDigest;

/**
 * Settings of a time-stamp authority: its URL, the account used with it and the digest of the
 * imprint. It only holds them and opens no connection.
 */
public class TSAClient {

    private final URL url;
    private final String username;
    private final String password;
    private final MessageDigest digest;

    public TSAClient(URL url, String username, String password, MessageDigest digest) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.digest = digest;
    }
}
