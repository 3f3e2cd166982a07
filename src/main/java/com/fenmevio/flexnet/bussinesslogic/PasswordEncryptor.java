/*
 * Turns a password into AES-256 ciphertext and back. encryptPassword writes a fresh random IV to
 * ApplicationSettings, and decryptPassword reads that IV back. So only the ciphertext from the
 * latest encryptPassword call decrypts correctly. Cipher failures surface as
 * IllegalStateException.
 */
package com.fenmevio.flexnet.bussinesslogic;

import android.provider.Settings.Secure;

import com.fenmevio.flexnet.FlexNetApplication;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the remembered password with AES. The key is derived from the device and the app, so it
 * is never stored; the IV of the last encryption is kept in ApplicationSettings.
 */
public class PasswordEncryptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static byte[] encryptPassword(String password) {
        try {
            // 16 bytes, the AES block size that CBC needs for its IV.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            // PKCS5 padding rounds up to whole 16-byte blocks and always adds at least one byte.
            // For example, a 5-byte password gives 16 bytes, a 16-byte password gives 32, and an
            // empty password still gives 16.
            byte[] encrypted = cipher.doFinal(password.getBytes(UTF8));
            // Stored only after doFinal succeeds, so a failed encryption leaves the previous IV in
            // place.
            ApplicationSettings.getInstance().setEncryptionIv(iv);
            return encrypted;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt the password", e);
        }
    }

    /**
     * An empty stored value, as before any password was remembered, reads as "".
     */
    public static String decryptPassword(byte[] encrypted) {
        if (encrypted == null || encrypted.length == 0) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(ApplicationSettings.getInstance().getEncryptionIv()));
            return new String(cipher.doFinal(encrypted), UTF8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot decrypt the password", e);
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        FlexNetApplication application = FlexNetApplication.getInstance();
        String deviceId = Secure.getString(application.getContentResolver(), Secure.ANDROID_ID);
        // SHA-256 yields 32 bytes, which makes this an AES-256 key. The key changes whenever the
        // Android id or the package name does, and then earlier ciphertext no longer decrypts to
        // the same password.
        byte[] key = MessageDigest.getInstance("SHA-256").digest((deviceId + application.getPackageName()).getBytes(UTF8));
        return new SecretKeySpec(key, "AES");
    }
}
