package sek.ase.auditor.utils;

import java.util.Properties;

/**
 * Key/value settings of the program. The start loads the config file into the combined
 * configuration, which every class reads.
 */
public class Configuration
extends Properties
{
	private static final long serialVersionUID = 1L;

	private static final Configuration _combinedConfiguration = new Configuration();

	public static Configuration getCombinedConfiguration()
	{
		return _combinedConfiguration;
	}

	/** A value that is missing or blank gives the default; others are trimmed. */
	@Override
	public String getProperty(String key, String defaultValue)
	{
		String val = getProperty(key);
		return StringUtil.isNullOrBlank(val) ? defaultValue : val.trim();
	}

	public boolean getBooleanProperty(String key, boolean defaultValue)
	{
		return Boolean.parseBoolean(getProperty(key, Boolean.toString(defaultValue)));
	}

	public int getIntProperty(String key, int defaultValue)
	{
		return Integer.parseInt(getProperty(key, Integer.toString(defaultValue)));
	}

	public long getLongProperty(String key, long defaultValue)
	{
		return Long.parseLong(getProperty(key, Long.toString(defaultValue)));
	}
}
