package com.nordanix.plugins.gluanalytics.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	/** Writes the 32-byte HMAC-SHA256 of data[off, off + len) under key into out at outOff. */
	public static void hmacSHA256(byte[] data, int off, int len, byte[] key, byte[] out, int outOff)
			throws InvalidKeyException, NoSuchAlgorithmException, ShortBufferException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(data, off, len);
		mac.doFinal(out, outOff);
	}
}
