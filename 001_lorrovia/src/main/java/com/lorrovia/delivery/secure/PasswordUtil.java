package com.lorrovia.delivery.secure;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Passkey strength rules, and the encryption of secure values with a passkey.
 */
public class PasswordUtil {

    /** The rules a passkey must meet. */
    private static final PasswordRule[] RULES = {
        new PasswordLengthRule(8),
        new PasswordNonAlphaRule(1, 1),
        new PasswordRegexRule("[A-Za-z]", "At least one letter"),
    };

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * @return one line per rule that a passkey must meet
     */
    public static String describeRules() {
        StringBuilder sb = new StringBuilder();
        for (PasswordRule rule : RULES) {
            sb.append("  - ").append(rule.describe()).append('\n');
        }
        return sb.toString();
    }

    /**
     * @param password the passkey to check
     * @return true if the passkey meets all the rules
     */
    public static boolean validateStrength(String password) {
        for (PasswordRule rule : RULES) {
            if (!rule.validate(password)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Encrypt a value with a passkey.
     *
     * @param key the passkey
     * @param value the plain text
     * @return the cipher text, on one line
     */
    public static String encrypt(byte[] key, String value) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
        byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + data.length).put(iv).put(data).array());
    }

    /**
     * Decrypt a value that {@link #encrypt(byte[], String)} made.
     *
     * @param key the passkey
     * @param value the cipher text
     * @return the plain text
     * @throws BadPaddingException if the passkey is not the one the value was encrypted with
     * @throws IllegalBlockSizeException if the value is not cipher text
     */
    public static String decrypt(byte[] key, String value) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(value);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalBlockSizeException("Not an encrypted value");
        }
        if (data.length <= IV_LENGTH) {
            throw new IllegalBlockSizeException("Not an encrypted value");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
    }

    /* An AES key made from the SHA-256 digest of the passkey. */
    private static SecretKeySpec secretKey(byte[] key) throws NoSuchAlgorithmException {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
    }
}
