// Stand-in for the host platform's encrypt support. There is no host key here: the text is only Base64-encoded, marked "{b64}".
package com.garnolor.dqc.commons.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class EncryptSupport {

    /** Prefix of the encoded form. */
    public static final String PREFIX = "{b64}";

    private static final EncryptSupport INSTANCE = new EncryptSupport();

    private EncryptSupport() {
    }

    public static EncryptSupport getInstance() {
        return INSTANCE;
    }

    /** The encoded form of the text (not secret: the stand-in has no key); null gives null. */
    public String encrypt(String text) {
        if (text == null) {
            return null;
        }
        return PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
