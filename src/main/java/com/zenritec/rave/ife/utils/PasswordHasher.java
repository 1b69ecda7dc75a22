/*
 * Hashes a password for comparison with passwordHash: its UTF-8 bytes go through MD5, and the
 * digest is printed as hex.
 */
package com.zenritec.rave.ife.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hash the configuration's passwordHash holds: MD5 as 32 lowercase hex digits.
 */
public class PasswordHasher {

    public static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as unsigned, and %032x keeps the leading zero digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
