/*
 * Encrypts and decrypts with AES in ECB mode without padding, converting strings to Base64 text
 * and back. encryptToString and decryptBase64 undo each other when given the same key string.
 */
package com.a00123.javasocket.util;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Shared by both directions, so encryption and decryption always use the same mode.
     */
    private static String TRANSFORMATION = "AES/ECB/NoPadding";

    /**
     * Key bytes come from psw in the platform default charset and must form a 16, 24 or 32-byte
     * AES key, or init throws and the exception is only printed. After Base64 decoding, the input
     * must be a whole number of 16-byte blocks, as encrypt produces.
     */
    public static String decryptBase64(String src, String psw) {
        byte[] encrypted = Base64.decode(src, Base64.DEFAULT);
        byte[] dst = null;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(psw.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            dst = cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String(dst).trim();
    }

    public static byte[] encrypt(byte[] clear, byte[] keyData) {
        byte[] encrypted = null;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(keyData, "AES");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);

            // Example: a 20-byte input is copied out to (20+15)/16*16 = 32 bytes, two blocks,
            // while an exact 16-byte input stays 16.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // NoPadding takes whole blocks, so the text is filled out with zeros, which
            // decryptBase64's trim() drops again.
            encrypted = cipher.doFinal(Arrays.copyOf(clear, (clear.length + 15) / 16 * 16));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    public static String encryptToString(String clear, String keyData) {
        byte[] encrypted = encrypt(clear.getBytes(), keyData.getBytes());

        // Base64.DEFAULT breaks the output into lines and ends it with a line break.
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

}
