/*
 * Stand-in for the Facebook identity service behind the SDK: a person is known by the name typed
 * on (or picked by) the stand-in login screen. The access token carries that name and a digest of
 * it, so the Graph stand-in and the app's backend stand-in can tell whose token it is without a
 * network; the user id is derived from the name the same way everywhere.
 */
package com.facebook.internal;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public final class LocalIdentity {

    private static final String TOKEN_PREFIX = "EAAL";
    private static final BigInteger ID_BASE = BigInteger.TEN.pow(14);

    /** Tokens this device's login screen issued, with the name each was issued for. */
    private static final Map<String, String> ISSUED = new HashMap<>();

    private LocalIdentity() {
    }

    /** The 15-digit user id of the person with this name. */
    public static String idFor(String name) {
        return new BigInteger(1, sha256("id:" + name)).mod(ID_BASE).add(ID_BASE).toString();
    }

    /** The name a well-formed token was made for, or null for any other string. */
    public static String nameOf(String token) {
        if (token == null || !token.startsWith(TOKEN_PREFIX) || token.indexOf('.') < 0) {
            return null;
        }
        int dot = token.lastIndexOf('.');
        String name;
        try {
            name = new String(Base64.decode(token.substring(TOKEN_PREFIX.length(), dot), Base64.URL_SAFE),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return name.isEmpty() || !check(name).equals(token.substring(dot + 1)) ? null : name;
    }

    /** Issues the token of this name: "EAAL" + the name (Base64 URL) + "." + a digest. */
    public static synchronized String issue(String name) {
        String token = TOKEN_PREFIX + Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + "." + check(name);
        ISSUED.put(token, name);
        return token;
    }

    /** The name a token was issued for on this device, or null when it was not issued here. */
    public static synchronized String issuedName(String token) {
        return ISSUED.get(token);
    }

    private static String check(String name) {
        StringBuilder hex = new StringBuilder();
        byte[] digest = sha256("token:" + name);
        for (int i = 0; i < 8; i++) {
            hex.append(String.format("%02x", digest[i]));
        }
        return hex.toString();
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
