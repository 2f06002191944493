package mlib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ini-file content, plain or encrypted. An encrypted ini is one line: the header followed by the
 * Base64 of a random IV and the AES-GCM cipher text of the plain content.
 */
public class MIniFile {

	static final String HEADER = "#V8-ENC1:";

	public static String encrypt(String s) throws MException {
		try {
			// 12 bytes is the standard GCM IV size; each call draws a fresh random IV.
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher c = cipher(Cipher.ENCRYPT_MODE, iv);
			byte[] ct = c.doFinal(s.getBytes(StandardCharsets.UTF_8));
			// The layout is the IV followed by the cipher text, and plain() relies on this layout.
			byte[] all = Arrays.copyOf(iv, iv.length + ct.length);
			System.arraycopy(ct, 0, all, iv.length, ct.length);
			// The cipher text ends with the 16-byte authentication tag.
			return HEADER + Base64.getEncoder().encodeToString(all);
		} catch (Exception e) {
			throw new MException(e);
		}
	}

	/** The plain content of an ini file's text, which may be encrypted. */
	static String plain(String s) throws MException {
		String t = s.trim();
		// Text without the header is returned untrimmed, exactly as read.
		if (!t.startsWith(HEADER)) return s;
		try {
			byte[] all = Base64.getDecoder().decode(t.substring(HEADER.length()));
			// The first 12 bytes are the IV written by encrypt.
			Cipher c = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(all, 12));
			return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Bad Base64, a short input and a failed tag check all give this one message.
			throw new MException("[MIniFile][Decrypt] Error: the encrypted ini can't be read");
		}
	}

	private static Cipher cipher(int mode, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest("v8-ini-file".getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		// The 128-bit tag length must be the same for encryption and decryption.
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}
}
