package sek.ase.auditor.utils;

import java.util.List;

public class StringUtil
{
	/** The string padded with spaces on the right to len; a longer string is kept whole. */
	public static String left(String str, int len)
	{
		return String.format("%-" + len + "s", str);
	}

	/** The string between quotes, then padded on the right to len. */
	public static String left(String str, int len, String quote)
	{
		return left(quote + str + quote, len);
	}

	public static boolean isNullOrBlank(String str)
	{
		return str == null || str.trim().isEmpty();
	}

	/** A string that trims to "" has no value. */
	public static boolean hasValue(String str)
	{
		return ! isNullOrBlank(str);
	}

	/** The bytes as hex after the prefix, or null for null bytes. */
	public static String bytesToHex(String prefix, byte[] bytes, boolean upperCase)
	{
		if (bytes == null)
			return null;

		StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
		for (byte b : bytes)
			sb.append(String.format(upperCase ? "%02X" : "%02x", b));
		return sb.toString();
	}

	/** "a, b, c"; a null list gives "". */
	public static String toCommaStr(List<String> list)
	{
		return list == null ? "" : String.join(", ", list);
	}

	/** "'a', 'b', 'c'" with the given quote; a null list gives "". */
	public static String toCommaStrQuoted(String quote, List<String> list)
	{
		if (list == null)
			return "";

		StringBuilder sb = new StringBuilder();
		for (String str : list)
			sb.append(sb.length() == 0 ? "" : ", ").append(quote).append(str).append(quote);
		return sb.toString();
	}
}
