/*
 * Checks RequestManager.parseJSONResponse on answers shaped "hash=...&json=...", where the hash is
 * calcMD5Hash of the JSON plus a salt string. A normal answer is returned only when the hash
 * matches and its rand equals the number passed in. JSON ints, doubles and booleans come back as
 * Integer, Double and Boolean inside HashMap and ArrayList. An error answer with no rand is
 * returned even for rand 1.
 */
package com.elravo.kingdom.seventeenbullets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of a server answer: signed, with the request's rand, JSON into plain values. */
@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    private final RequestManager rm = new RequestManager(RuntimeEnvironment.getApplication());

    /**
     * Builds an answer whose hash matches its JSON.
     */
    private String signed(String json) {
        return "hash=" + rm.calcMD5Hash(json + "REQUEST_SALT_PLACEHOLDER") + "&json=" + json;
    }

    @Test
    public void parseJSONResponseChecksAndConverts() {
        String json = "{\"rand\":\"123456789\",\"data\":[{\"latestBuild\":3,\"rate\":1.5,\"new\":true}]}";
        HashMap<String, Object> answer = rm.parseJSONResponse(123456789, signed(json));
        HashMap<?, ?> game = (HashMap<?, ?>) ((ArrayList<?>) answer.get("data")).get(0);
        assertEquals(3, game.get("latestBuild"));
        assertEquals(1.5, game.get("rate"));
        assertEquals(true, game.get("new"));

        HashMap<String, Object> error = rm.parseJSONResponse(1, signed("{\"error\":3,\"msg\":\"busy\"}"));
        assertEquals(3, error.get("error"));
        assertEquals("busy", error.get("msg"));

        // The rand 123456780 differs from 123456789 in the answer, so null.
        assertNull(rm.parseJSONResponse(123456780, signed(json))); // another request's rand
        // A 0 prefixed to the hash breaks the match, so null.
        assertNull(rm.parseJSONResponse(123456789, signed(json).replace("hash=", "hash=0"))); // bad signature
    }
}
