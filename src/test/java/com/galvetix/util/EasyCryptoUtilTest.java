/*
 * Checks that EasyCryptoUtil.enc produces lowercase hex in whole 8-byte blocks and that dec turns
 * it back into the same text, including non-ASCII and empty strings. A truncated cipher text makes
 * dec throw IllegalStateException.
 */
package com.galvetix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class EasyCryptoUtilTest {
    @Test
    public void encryptedTextDecryptsBack() {
        String[] texts = {"user=alice;pw=s3cret", "\u65e5\u672c\u8a9e \u00e9", ""};
        for (String t : texts) {
            String hex = EasyCryptoUtil.enc(t);
            // Each group of 16 hex digits is one 8-byte block. Even empty text gives at least one
            // block.
            assertTrue(hex, hex.matches("([0-9a-f]{16})+"));
            assertEquals(t, EasyCryptoUtil.dec(hex));
        }
        assertNotEquals(EasyCryptoUtil.enc("a"), EasyCryptoUtil.enc("b"));
    }

    @Test(expected = IllegalStateException.class)
    public void truncatedCipherTextIsRefused() {
        String hex = EasyCryptoUtil.enc("some text to cut");
        // Dropping two hex digits leaves a length that is not a whole number of blocks.
        EasyCryptoUtil.dec(hex.substring(0, hex.length() - 2));
    }
}
