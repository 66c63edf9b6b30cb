package com.bribevan.utils;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;

/**
 * The text encoding of the server protocol's {@code Command} parameter (the SQL channel,
 * {@code App/Commander.html}) and of the attachment {@code FileName} parameters.
 * <p>
 * The text is UTF-8 encoded, encrypted with AES-128 in CBC mode with PKCS5 padding and the fixed
 * key and IV below, then Base64 encoded. The Base64 text may hold line breaks; callers strip them
 * with {@code replaceBlank} and URL-encode the result. The server decodes with the same key and IV.
 * This is a fixed protocol encoding, not a secret.
 */
public final class Encryption {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	/** 16 bytes: AES-128. */
	private static final byte[] KEY = "bribevan.aes.key".getBytes(UTF8);
	/** 16 bytes: one AES block. */
	private static final byte[] IV = "bribevan.aes.iv.".getBytes(UTF8);

	private Encryption() {
	}

	/** Encrypts UTF-8 text and returns it as Base64 (which may contain line breaks). */
	public static String encrypt(String data) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(UTF8));
		return Base64.encodeToString(out, Base64.DEFAULT);
	}

	/** Inverts {@link #encrypt}: decodes the Base64 text (blanks allowed) and decrypts it. */
	public static String desEncrypt(String data) throws Exception {
		byte[] in = Base64.decode(data, Base64.DEFAULT);
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(in), UTF8);
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher;
	}
}
