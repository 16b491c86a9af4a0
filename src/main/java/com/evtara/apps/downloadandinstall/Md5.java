/*
 * Computes MD5 digests of a string's bytes or of a file's contents. Both are returned as lowercase
 * hex, and null comes back whenever hashing or reading throws.
 */
package com.evtara.apps.downloadandinstall;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5 {

	public static String md5Str(String str) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII text hashes according to
			// that charset.
			messageDigest.update(str.getBytes());
			return toHexString(messageDigest.digest());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String md5sum(String path) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(path);
			byte[] data = new byte[1024];
			int leng = 0;
			// Reading in 1024-byte chunks hashes files of any size without loading them whole.
			while ((leng = in.read(data)) != -1) {
				messageDigest.update(data, 0, leng);
			}
			in.close();
			return toHexString(messageDigest.digest());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Each byte becomes two hex digits, high nibble first, and the mask drops sign
			// extension: byte 0xAB (-85) shifts to -6, masks to 10 and gives "a", then "b".
			sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(b[i] & 0xf, 16));
		}
		return sb.toString();
	}
}
