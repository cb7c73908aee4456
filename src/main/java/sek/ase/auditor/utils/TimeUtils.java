package sek.ase.auditor.utils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class TimeUtils
{
	/** Current time as "yyyy-MM-dd.HH_mm_ss.SSS", safe in a file name. */
	public static String getCurrentTimeForFileNameYmdHmsMs()
	{
		return new SimpleDateFormat("yyyy-MM-dd.HH_mm_ss.SSS").format(new Timestamp(System.currentTimeMillis()));
	}

	/** ISO 8601 with milliseconds and zone offset, or null for null. */
	public static String toStringIso8601(Timestamp ts)
	{
		if (ts == null)
			return null;
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(ts);
	}

	/** "HH:MM:SS.ms" */
	public static String msToTimeStr(long ms)
	{
		return String.format("%02d:%s", ms / 3_600_000, msToTimeStrShort(ms % 3_600_000));
	}

	/** "MM:SS.ms", minutes past an hour are kept in the minutes */
	public static String msToTimeStrShort(long ms)
	{
		return String.format("%02d:%02d.%03d", ms / 60_000, (ms / 1000) % 60, ms % 1000);
	}

	public static long msDiffNow(long startMs)
	{
		return System.currentTimeMillis() - startMs;
	}

	public static long secondsDiffNow(long startMs)
	{
		return msDiffNow(startMs) / 1000;
	}
}
