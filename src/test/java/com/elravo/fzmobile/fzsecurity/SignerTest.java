/*
 * Pins Signer.getHash output for fixed pairs and the secret "secret". The same pairs in a
 * different order, with a null value in one list and an empty value in the other, give different
 * digests. A null secret gives the text "null".
 */
package com.elravo.fzmobile.fzsecurity;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SignerTest {

    @Test
    public void signsPairsInListOrderWithNullAsEmpty() {
        Signer signer = new Signer();
        assertEquals("da1c019090a9d850131b373f289ffdc7df8f7c0a3d11acbf667ba5268b9550d0", signer.getHash(Arrays.asList(
                new KeyValuePair("b", "2"), new KeyValuePair("a", "1"), new KeyValuePair("c", null)), "secret"));
        assertEquals("392d96c551c4f6fd7b2e23dfd472c77c8dd90a46c35686fb1f5ff5e134fce8fc", signer.getHash(Arrays.asList(
                new KeyValuePair("a", "1"), new KeyValuePair("b", "2"), new KeyValuePair("c", "")), "secret"));
    }

    @Test
    public void noSecretGivesTheNullSignatureLoginWaitsOn() {
        // A null secret does not throw here; the result is the four-letter string "null", not a
        // null reference.
        assertEquals("null", new Signer().getHash(Arrays.asList(new KeyValuePair("a", "1")), null));
    }
}
