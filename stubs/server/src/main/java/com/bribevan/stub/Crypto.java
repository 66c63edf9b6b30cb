// Stand-in backend for the app's tests and manual runs: not part of the app.
package com.bribevan.stub;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The server side of com.bribevan.utils.Encryption (same algorithm, key and IV): AES-128-CBC,
 * PKCS5 padding, Base64. A copy, because this server is a separate program.
 */
public final class Crypto {
    private static final byte[] KEY = "bribevan.aes.key".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "bribevan.aes.iv.".getBytes(StandardCharsets.UTF_8);

    private Crypto() {
    }

    public static String encrypt(String text) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * Decodes a parameter value as the app sends it. Blanks are dropped; a '+' that arrived
     * unencoded and became a space is put back; text still URL-encoded (the upload's FileName
     * part) is decoded first.
     */
    public static String decrypt(String value) throws Exception {
        String s = value.trim();
        if (s.indexOf('%') >= 0) {
            s = URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
        s = s.replace(' ', '+').replaceAll("\\s", "");
        byte[] in = Base64.getMimeDecoder().decode(s);
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(in), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return c;
    }

    /** Prints the encrypted form of each argument (for trying the SQL channel by hand). */
    public static void main(String[] args) throws Exception {
        for (String a : args) {
            System.out.println(encrypt(a));
        }
    }
}
