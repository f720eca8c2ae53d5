/*
 * Stand-in for com.tozny:java-aes-crypto (not served by a registry here). Real AES-128-CBC with an
 * HMAC-SHA256 over iv and cipher text, from javax.crypto. The AES and HMAC keys are derived from
 * whatever key text keys() is given; only the members that the app calls are here.
 */
package com.tozny.crypto.android;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcWithIntegrity {
    /**
     * The library's keys() parses text of two base64 keys, the AES key and the HMAC key, joined by
     * a colon, and rejects other text. This stub accepts any text and hashes it into a 16-byte AES
     * key and a 32-byte HMAC key, so the same key text gives different keys here than in the
     * library.
     */
    public static SecretKeys keys(String keyText) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] aes = Arrays.copyOf(sha.digest(("aes:" + keyText).getBytes(StandardCharsets.UTF_8)), 16);
        byte[] mac = sha.digest(("hmac:" + keyText).getBytes(StandardCharsets.UTF_8));
        return new SecretKeys(new SecretKeySpec(aes, "AES"), new SecretKeySpec(mac, "HmacSHA256"));
    }

    public static CipherTextIvMac encrypt(String plainText, SecretKeys keys) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.confidentiality, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return new CipherTextIvMac(cipherText, iv, mac(iv, cipherText, keys));
    }

    public static String decryptString(CipherTextIvMac civ, SecretKeys keys) throws GeneralSecurityException {
        if (!MessageDigest.isEqual(mac(civ.iv, civ.cipherText, keys), civ.mac))
            throw new GeneralSecurityException("MAC stored in civ does not match computed MAC.");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.confidentiality, new IvParameterSpec(civ.iv));
        return new String(cipher.doFinal(civ.cipherText), StandardCharsets.UTF_8);
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKeys keys) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(keys.integrity);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }

    public static class SecretKeys {
        private final SecretKeySpec confidentiality;
        private final SecretKeySpec integrity;

        public SecretKeys(SecretKeySpec confidentiality, SecretKeySpec integrity) {
            this.confidentiality = confidentiality;
            this.integrity = integrity;
        }
    }

    /** Its string form is base64(iv):base64(mac):base64(cipher text). */
    public static class CipherTextIvMac {
        private final byte[] cipherText;
        private final byte[] iv;
        private final byte[] mac;

        public CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        public CipherTextIvMac(String base64IvAndCiphertext) {
            String[] parts = base64IvAndCiphertext.split(":");
            if (parts.length != 3) throw new IllegalArgumentException("Cannot parse iv:mac:ciphertext");
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            mac = Base64.decode(parts[1], Base64.NO_WRAP);
            cipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(mac, Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(cipherText, Base64.NO_WRAP);
        }
    }
}
