/*
 * Hashes text with MD5 and returns the digest as lowercase hexadecimal.
 */
package com.lanvitix.predict.mypredict;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JSLib {

	// MD5 du texte, en hexadécimal (jeton du login)
	public static String md5(String texte) {
		try {
			byte[] empreinte = MessageDigest.getInstance("MD5").digest(texte.getBytes(StandardCharsets.UTF_8));
			// %032x left-pads with zeros, so a digest starting with zero bytes still gives exactly
			// 32 digits.
			return String.format("%032x", new BigInteger(1, empreinte));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
