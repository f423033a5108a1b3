/*
 * Turns a byte array into a lowercase hex string, two characters per byte, returning null for a
 * null array.
 */
package magic;

/**
 * Hex(hexadecimal)是十六进制的缩写。十六进制，简写作hex，为逢16进1的进位制，一般用数字0到9和字母A到F表示（其中:A~F即10~15）， 例如十进制的数57，在二进制写作111001，在16进制写作 39，在8进制写作71（有时，一个数的16进制表示可能会和其它的单词混淆，因此常常在前面加上0x，比如0x57）。
 */
public class HexUtils {
	public static String toHex(byte[] buf) {
		if (buf == null)
			return null;
		StringBuilder result = new StringBuilder(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private final static String HEX = "0123456789abcdef";

	private static void appendHex(StringBuilder sb, byte b) {
		// High nibble then low nibble, masked so negative bytes index correctly: -1 gives "ff",
		// 0x3a gives "3a".
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}
}
