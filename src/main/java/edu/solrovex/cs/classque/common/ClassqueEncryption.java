/*
 * Symmetric DES encryption keyed by a text string, plus helpers for hex conversion and random
 * challenges. makeEncryption turns the string into an 8-byte key with odd parity per byte; encrypt
 * and decrypt then run data through a Cipher block by block. Every failure is reported as a null
 * result rather than an exception, so callers must check for null.
 */
package edu.solrovex.cs.classque.common;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ClassqueEncryption {
	/**
	 * With no mode or padding given, Cipher.getInstance uses the provider's defaults for DES.
	 */
	private static String ALGORITHM = "DES";
	private final Key internalKey;

	private ClassqueEncryption(String key) {
		internalKey = makeKeyFromString(key);
	}

	/**
	 * Returns null instead of throwing when the string is null or empty, or when no key could be
	 * built from it.
	 */
	public static ClassqueEncryption makeEncryption(String s) {
		if (s == null)
			return null;
		if (s.length() == 0)
			return null;
		ClassqueEncryption enc = new ClassqueEncryption(s);
		if (enc.internalKey == null)
			return null;
		return enc;
	}

	/**
	 * Only strictly positive numbers are accepted; zero, negatives and non-numeric text all give
	 * -1.
	 */
	private static long parseLong(String s) {
		try {
			long value = Long.parseLong(s);
			if (value > 0)
				return value;
			else
				return -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * A string longer than 8 characters that parses as a positive long becomes a numeric key. Any
	 * other string is doubled until it has at least 8 characters and then cut to 8; for example
	 * "abc" becomes "abcabc", then "abcabcabcabc", then "abcabcab".
	 */
	private static Key makeKeyFromString(String s) {
		if (s.length() == 0)
			return null;
		if (s.length() > 8) {
			long value = parseLong(s);
			if (value > 0) {
				return makeKeyFromLong(value);
			}
		}
		while (s.length() < 8)
			s = s + s;
		s = s.substring(0, 8);

		byte[] keyBytes = new byte[8];

		for (int i = 0; i < 8; ++i) {
			// Doubling shifts the character left one bit, leaving the low bit free for the parity
			// bit. For example, 'a' (97) becomes 194, which already has three one-bits, so nothing
			// is added.
			int val = 2 * s.charAt(i);
			val = (byte) (val + getParity(val));
			keyBytes[i] = (byte) val;
		}
		try {
			// This call throws only when fewer than 8 bytes follow the offset; in that case no key
			// is returned.
			DESKeySpec.isParityAdjusted(keyBytes, 0);
		} catch (InvalidKeyException e) {
			return null;
		}
		return new SecretKeySpec(keyBytes, "DES");
	}

	/**
	 * Packs the value 7 bits per byte, lowest bits first, then adds a parity bit. For example, 130
	 * gives the raw bytes 4 and 2, and each zero byte after them becomes 1 once parity is added.
	 * Bits above the 56th are lost.
	 */
	private static Key makeKeyFromLong(Long value) {
		byte[] keyBytes = new byte[8];
		for (int i = 0; i < 8; ++i) {
			int val = (int) (value % 128);
			value = value / 128;
			val = val * 2;
			val = (byte) (val + getParity(val));
			keyBytes[i] = (byte) val;
		}
		try {

			DESKeySpec.isParityAdjusted(keyBytes, 0);
		} catch (InvalidKeyException e) {
			return null;
		}
		return new SecretKeySpec(keyBytes, "DES");
	}

	/**
	 * Counts the one-bits in the low 8 bits and returns 1 when the count is even. Because callers
	 * pass an even value, adding the result only sets bit 0 and makes the byte's parity odd.
	 */
	private static int getParity(int value) {
		int parity = 0;
		for (int i = 0; i < 8; ++i) {
			if (value % 2 == 1)
				++parity;
			value = value / 2;
		}
		return 1 - (parity % 2);
	}

	private static Cipher getCipher(Key key, boolean encrypt) {
		int mode;
		if (encrypt)
			mode = Cipher.ENCRYPT_MODE;
		else
			mode = Cipher.DECRYPT_MODE;
		try {

			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(mode, key);
			return cipher;
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] encrypt(String s) {
		if (s == null)
			return null;
		return encryptWithKey(s.getBytes(), internalKey);
	}

	public String decrypt(byte[] data) {
		if (data == null)
			return null;
		byte[] decrypted = decryptWithKey(data, internalKey);
		if (decrypted == null)
			return null;
		return new String(decrypted);
	}

	/**
	 * Both methods are static and synchronized, so encryption and decryption across all instances
	 * share one class lock.
	 */
	private static synchronized byte[] encryptWithKey(byte[] data, Key key) {
		if (key == null)
			return null;
		Cipher cipher = getCipher(key, true);
		return encryptArray(data, cipher);
	}

	private static synchronized byte[] decryptWithKey(byte[] data, Key key) {
		if (key == null)
			return null;
		Cipher cipher = getCipher(key, false);
		return encryptArray(data, cipher);
	}

	/**
	 * Feeds whole blocks through update, then passes any remainder, or nothing, to doFinal, so the
	 * final block is handled once. For example, 20 bytes with 8-byte blocks means two updates and
	 * a doFinal on 4 bytes. outBytes is reused on each pass, so only outLength bytes are copied.
	 * Any exception gives null.
	 */
	private static byte[] encryptArray(byte[] data, Cipher cipher) {
		byte result[] = new byte[0];
		int blockSize = cipher.getBlockSize();
		int outputBlockSize = cipher.getOutputSize(blockSize);
		int bytesLeft = data.length;
		int bytesDone = 0;
		byte[] outBytes = new byte[outputBlockSize];
		try {
			while (bytesLeft >= blockSize) {
				int outLength = cipher.update(data, bytesDone, blockSize,
						outBytes);
				result = appendArrays(result, outBytes, outLength);
				bytesDone = bytesDone + blockSize;
				bytesLeft = bytesLeft - blockSize;
			}
			if (bytesLeft > 0) {
				outBytes = cipher.doFinal(data, bytesDone, bytesLeft);
			} else {
				outBytes = cipher.doFinal();
			}
			result = appendArrays(result, outBytes, outBytes.length);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * Always builds a new array unless newLength is 0, in which case the existing array is
	 * returned as is.
	 */
	private static byte[] appendArrays(byte[] result, byte[] newResult,
			int newLength) {
		if (newLength == 0)
			return result;
		byte[] finalResult = new byte[result.length + newLength];
		for (int i = 0; i < result.length; ++i) {
			finalResult[i] = result[i];
		}
		for (int i = 0; i < newLength; ++i) {
			finalResult[result.length + i] = newResult[i];
		}
		return finalResult;
	}

	/**
	 * A negative byte is shifted into 0..255 before splitting it into two digits; for example, -1
	 * becomes 255, which gives "FF".
	 */
	private static String byteToHex(byte value) {
		String hexChars = "0123456789ABCDEF";
		int n = (int) value;
		if (n < 0)
			n = n + 256;
		int b1 = n % 16;
		int b2 = n / 16;
		return hexChars.charAt(b2) + "" + hexChars.charAt(b1);
	}

	public static String arrayToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; ++i) {
			sb.append(byteToHex(data[i]));
		}
		return sb.toString();
	}

	/**
	 * Reads pairs of upper-case hex digits; an odd trailing character is ignored. For example,
	 * "FF" gives 16*15+15 = 255, stored as the byte -1.
	 */
	public static byte[] hexStringToArray(String hex) {
		String hexChars = "0123456789ABCDEF";
		byte data[] = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; ++i) {
			data[i] = (byte) (16 * hexChars.indexOf(hex.charAt(2 * i)) + hexChars
					.indexOf(hex.charAt(2 * i + 1)));
		}
		return data;
	}

	public static String byteArrayDisplayString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; ++i) {
			sb.append(data[i] + " ");
		}
		return sb.toString();
	}

	/**
	 * Each byte is in 0..127, so the hex form from makeChallengeString has 16 characters, each
	 * pair starting with 0 to 7.
	 */
	public static byte[] makeChallengeArray() {
		byte[] data = new byte[8];
		Random rand = new SecureRandom();
		for (int i = 0; i < data.length; ++i) {
			data[i] = (byte) rand.nextInt(128);
		}
		return data;
	}

	public static String makeChallengeString() {
		byte[] data = makeChallengeArray();
		return arrayToHexString(data);
	}

	/**
	 * A null on either side gives false, even when both are null.
	 */
	public static boolean compareByteArrays(byte[] first, byte[] second) {
		if (first == null)
			return false;
		if (second == null)
			return false;
		if (first.length != second.length)
			return false;
		for (int i = 0; i < first.length; ++i)
			if (first[i] != second[i])
				return false;
		return true;
	}
}
