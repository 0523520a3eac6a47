/*
 * Seals a 16-byte record of kind, issue time and value with one AES-GCM key held in the Android
 * keystore, binding it to a session id as associated data, and opens it again on redemption. Both
 * issue and redeem get the key through ensureKey, which loads or generates it once and caches it
 * in a volatile static, so calling init only moves that keystore work earlier. A token redeemed
 * with a different session id, or with any byte changed, fails tag verification and yields -1, and
 * issue reports failure with an empty array instead of throwing.
 */
package com.ads.currency;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Issues and redeems currency tokens with an AndroidKeyStore AES/GCM key.
 *
 * Token layout (GCM): [IV 12 bytes] + [ciphertext + 16B tag]
 *   plaintext (16 payload bytes): kind(4) + issuedAtMs(8) + value(4)
 */
public class CurrencyNativeBridge
{
    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String KEY_ALIAS = "ads_currency_v1";
    private static final String TRANSFORM = "AES/GCM/NoPadding";
    private static final int GCM_IV_LEN = 12;
    private static final int GCM_TAG_LEN_BITS = 128;
    /**
     * All three fields are written and read big-endian, so issue and redeem agree on offsets 0, 4
     * and 12.
     */
    private static final int PLAINTEXT_LEN = 4 /*kind*/ + 8 /*issuedAtMs*/ + 4 /*value*/;
    private static final long INVALID = -1L;

    /**
     * Written only while LOCK is held but read without it; volatile lets the fast path in
     * ensureKey see a fully set reference.
     */
    private static volatile SecretKey sKey;
    private static final Object LOCK = new Object();

    /** Preload/warm the key. Safe to call multiple times. */
    public static void init()
    {
        ensureKey();
    }

    /** Wrap {kind, issuedAtMs, value} with AAD = sid. Returns the token bytes. */
    public static byte[] issue(int kind, String sessionId, int value)
    {
        try {
            // ensureKey throws RuntimeException when the keystore fails; the catch below turns
            // that into an empty token.
            SecretKey key = ensureKey();

            ByteBuffer payload = ByteBuffer.allocate(PLAINTEXT_LEN).order(ByteOrder.BIG_ENDIAN);
            payload.putInt(kind);
            payload.putLong(System.currentTimeMillis());
            payload.putInt(value);

            Cipher cipher = Cipher.getInstance(TRANSFORM);
            synchronized (LOCK) {
                // No IV is passed, so the cipher picks a random one, as the key's
                // randomized-encryption setting requires, and getIV reads it back.
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }
            byte[] iv = cipher.getIV();
            // The AAD must be fed before doFinal and must match byte for byte at redeem; a null
            // session id is treated exactly like an empty one.
            cipher.updateAAD((sessionId != null ? sessionId : "").getBytes(StandardCharsets.UTF_8));
            byte[] ct = cipher.doFinal(payload.array());

            // A 12-byte IV plus 16 payload bytes plus the 16-byte tag makes every token 44 bytes.
            byte[] token = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, token, 0, iv.length);
            System.arraycopy(ct, 0, token, iv.length, ct.length);
            return token;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Unwrap + verify the token, returning the packed (kind|value) int64, or -1 if invalid. */
    public static long redeem(byte[] token, String sessionId)
    {
        try {
            // Must hold more than the IV plus the GCM tag.
            if (token == null || token.length <= GCM_IV_LEN + GCM_TAG_LEN_BITS / 8) return INVALID;
            SecretKey key = ensureKey();

            // ctLen includes the trailing tag, which doFinal checks and strips.
            int ctLen = token.length - GCM_IV_LEN;
            byte[] iv = new byte[GCM_IV_LEN];
            byte[] ct = new byte[ctLen];
            System.arraycopy(token, 0, iv, 0, GCM_IV_LEN);
            System.arraycopy(token, GCM_IV_LEN, ct, 0, ctLen);

            Cipher cipher = Cipher.getInstance(TRANSFORM);
            synchronized (LOCK) {
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LEN_BITS, iv));
            }
            cipher.updateAAD((sessionId != null ? sessionId : "").getBytes(StandardCharsets.UTF_8));
            byte[] pt = cipher.doFinal(ct);
            if (pt.length < PLAINTEXT_LEN) return INVALID;

            ByteBuffer payload = ByteBuffer.wrap(pt).order(ByteOrder.BIG_ENDIAN);
            int kind = payload.getInt();
            payload.getLong(); // issuedAtMs, skipped
            int value = payload.getInt();
            // Value fills the high 32 bits and kind the low 32, masked so a negative kind cannot
            // sign-extend over value; kind 2 and value 100 give 100 * 2^32 + 2 = 429496729602.
            return (((long) value) << 32) | (kind & 0xFFFFFFFFL);
        } catch (javax.crypto.AEADBadTagException bad) {
            return INVALID; // forged/tampered token
        } catch (Exception e) {
            return INVALID;
        }
    }

    private static SecretKey ensureKey()
    {
        SecretKey k = sKey;
        if (k != null) return k;

        synchronized (LOCK) {
            // Second check under the lock, so threads that race past the fast path load or
            // generate the key only once.
            if (sKey != null) return sKey;
            try {
                KeyStore ks = KeyStore.getInstance(KEYSTORE_PROVIDER);
                ks.load(null);
                // An existing alias is reused, so tokens issued in an earlier process still
                // redeem.
                if (ks.containsAlias(KEY_ALIAS)) {
                    sKey = (SecretKey) ks.getKey(KEY_ALIAS, null);
                } else {
                    KeyGenerator kg = KeyGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER);
                    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                            KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(256)
                            .setRandomizedEncryptionRequired(true)   // always a random IV
                            .build();
                    kg.init(spec);
                    sKey = kg.generateKey();
                }
                return sKey;
            } catch (Exception e) {
                throw new RuntimeException("Keystore init failed", e);
            }
        }
    }
}
