package com.ads.currency;

import java.security.Security;
import java.util.Arrays;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CurrencyNativeBridgeTest {

    /**
     * 100 << 32 | 2 = 429496729600 + 2, the redeem result for kind 2 with value 100.
     */
    private static final long KIND_2_VALUE_100 = 429496729602L;

    @Before
    public void installDeviceKeystore() {
        // As the device does at process start; a second install of the same name is ignored.
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @Test
    public void issuedTokenRedeemsToValueAndKind() {
        byte[] token = CurrencyNativeBridge.issue(2, "session-1", 100);

        // The issued token's length here. The short-token case below cuts it to 28 bytes.
        assertEquals(44, token.length);
        assertEquals(KIND_2_VALUE_100, CurrencyNativeBridge.redeem(token, "session-1"));
    }

    @Test
    public void negativeKindDoesNotSpillIntoValue() {
        byte[] token = CurrencyNativeBridge.issue(-1, "session-1", 7);

        // Kind -1 must appear as 0xFFFFFFFF in the low half only. Sign-extended, it would turn the
        // high half to all ones instead of 7.
        assertEquals(7L << 32 | 0xFFFFFFFFL, CurrencyNativeBridge.redeem(token, "session-1"));
    }

    @Test
    public void foreignForgedMissingOrShortTokensAreInvalid() {
        byte[] token = CurrencyNativeBridge.issue(2, "session-1", 100);
        byte[] changed = token.clone();
        // A single flipped bit in the token must be enough for redeem to return -1.
        changed[20] ^= 1;

        assertEquals(-1, CurrencyNativeBridge.redeem(token, "session-2"));
        assertEquals(-1, CurrencyNativeBridge.redeem(changed, "session-1"));
        assertEquals(-1, CurrencyNativeBridge.redeem(null, "session-1"));
        assertEquals(-1, CurrencyNativeBridge.redeem(Arrays.copyOf(token, 28), "session-1"));
    }

    @Test
    public void nullSessionIdRedeemsAsTheEmptyOne() {
        // A token issued with null redeems with the empty id, and the other way round, so the two
        // ids count as the same session.
        assertEquals(KIND_2_VALUE_100, CurrencyNativeBridge.redeem(CurrencyNativeBridge.issue(2, null, 100), ""));
        assertEquals(KIND_2_VALUE_100, CurrencyNativeBridge.redeem(CurrencyNativeBridge.issue(2, "", 100), null));
    }
}
