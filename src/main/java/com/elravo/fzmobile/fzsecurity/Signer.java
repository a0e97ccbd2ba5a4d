package com.elravo.fzmobile.fzsecurity;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request parameters for the Funzay server: HMAC-SHA256, keyed with the consumer secret, of
 * "key=value" pairs joined by "&" in list order (a null value counts as empty), as lowercase hex.
 */
public final class Signer {
	/**
	 * Returns "null" when there is no secret to sign with.
	 */
	public String getHash(List<KeyValuePair> list, String secret) {
		if (secret == null || secret.length() == 0) {
			return "null";
		}
		StringBuilder data = new StringBuilder();
		for (KeyValuePair pair : list) {
			if (data.length() > 0) {
				data.append('&');
			}
			data.append(pair.getKey()).append('=').append(pair.getValue() == null ? "" : pair.getValue());
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (GeneralSecurityException e) {
			return "null";
		}
	}
}
