package net.torrario.avg.dolphindivers_gp;

// text helpers for the script reader
public class TF {

	// position of the first character at or after pos that is not a space or a tab
	public static int skipSpace(String s, int pos) {
		// Returns s.length() when only spaces and tabs are left.
		while (pos < s.length() && (s.charAt(pos) == ' ' || s.charAt(pos) == '\t'))
			pos++;
		return pos;
	}

	// position of the first space or tab at or after pos
	public static int skipWord(String s, int pos) {
		while (pos < s.length() && s.charAt(pos) != ' ' && s.charAt(pos) != '\t')
			pos++;
		return pos;
	}

	// The leading number of s, as atoi reads it ("0x" for hexadecimal); 0 when there is none.
	public static int strToInt(String s) {
		if (s == null)
			return 0;
		int pos = skipSpace(s, 0);
		boolean minus = pos < s.length() && s.charAt(pos) == '-';
		if (minus || (pos < s.length() && s.charAt(pos) == '+'))
			pos++;
		int radix = 10;
		// Only a lowercase "0x" selects hexadecimal.
		if (s.startsWith("0x", pos)) {
			radix = 16;
			pos += 2;
		}
		// "0x1F" gives 31, " -12ab" gives -12, and "abc" gives 0. The sum is kept in a long and
		// then cut to int.
		long n = 0;
		for (; pos < s.length() && Character.digit(s.charAt(pos), radix) >= 0; pos++)
			n = n * radix + Character.digit(s.charAt(pos), radix);
		return (int) (minus ? -n : n);
	}

	public static float strToFloat(String s) {
		try {
			// "12px" fails to parse as a float and falls back to 12. For null, trim() throws, the
			// exception is caught, and the result is 0.
			return Float.parseFloat(s.trim());
		} catch (RuntimeException e) {
			return strToInt(s);
		}
	}
}
