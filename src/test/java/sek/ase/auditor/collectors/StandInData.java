package sek.ase.auditor.collectors;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import sek.ase.auditor.utils.Configuration;

/**
 * A data folder for the ASE stand-in: the server, configuration, sysprocesses and role files of
 * the example data in stubs/data, and the audit and pipe tables with their header only.
 */
public class StandInData
{
	static
	{
		// read sysprocesses at every check, so a process that is gone is seen at once
		Configuration.getCombinedConfiguration().setProperty(SybSysProcessesCache.PROPKEY_cacheTimeToLiveInSec, "-1");
		Configuration.getCombinedConfiguration().setProperty(SybSysProcessesCache.PROPKEY_refreshThresholdInMs, "0");
	}

	public final Path _folder;

	public StandInData(Path folder) throws IOException
	{
		_folder = folder;
		for (String table : List.of("server", "sysconfigures", "syscurconfigs", "sysprocesses", "sysloginroles"))
			Files.copy(Path.of("stubs/data", table + ".tsv"), file(table));
		for (String table : List.of("sysaudits", "monSysSQLText", "monSysStatement"))
			write(table, Files.readAllLines(Path.of("stubs/data", table + ".tsv")).get(0));
	}

	public Path file(String table)
	{
		return _folder.resolve(table + ".tsv");
	}

	/** Rows with their fields separated by '|'. */
	public void append(String table, String... rows) throws IOException
	{
		for (String row : rows)
			Files.writeString(file(table), row.replace('|', '\t') + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
	}

	public void write(String table, String... lines) throws IOException
	{
		Files.writeString(file(table), "", StandardCharsets.UTF_8);
		append(table, lines);
	}

	/** The connection to this folder, and the keys and values given. */
	public Configuration conf(String... keyValues)
	{
		Configuration conf = new Configuration();
		conf.setProperty(SybAbstractCollector.PROPKEY_jdbcUrl, "jdbc:asestandin:" + _folder);
		conf.setProperty(SybAbstractCollector.PROPKEY_jdbcUser, "auditor");
		for (int i = 0; i < keyValues.length; i += 2)
			conf.setProperty(keyValues[i], keyValues[i + 1]);
		return conf;
	}
}
