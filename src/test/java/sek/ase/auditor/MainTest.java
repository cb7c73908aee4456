/*
 * Starts Main in a child JVM with this JVM's java binary and class path, sending both output
 * streams to out.log in a temporary folder that output reads back. One test checks that a missing
 * config file and an unknown collector class each end with exit code 1 and a message. The other
 * runs a SybAuditCollector over a data folder, adds one row, ends the process, and checks the stop
 * log line and the single JSON file.
 */
package sek.ase.auditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sek.ase.auditor.collectors.StandInData;

/** Runs the main class in its own JVM, as a user starts it. */
class MainTest
{
	@TempDir
	Path _dir;

	Process start(String configFile) throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName(), configFile).redirectErrorStream(true).redirectOutput(_dir.resolve("out.log").toFile()).start();
	}

	String output() throws Exception
	{
		return Files.readString(_dir.resolve("out.log"));
	}

	@Test
	void aMissingConfigFileOrAnUnknownClassEndsWithAMessageAndANonZeroExit() throws Exception
	{
		Process p = start(_dir.resolve("missing.properties").toString());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
		assertTrue(output().contains("Can't read the config file"), output());

		// Only the collector class is unknown; the default writer, built before any collector,
		// gets the temporary folder as its save folder.
		Path config = Files.writeString(_dir.resolve("auditor.properties"), "WriterToFile.saveDir = " + _dir + "\nMain.collector.classes = sek.ase.auditor.collectors.NoSuchCollector\n");
		p = start(config.toString());
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
		assertTrue(output().contains("Can't create the collector 'sek.ase.auditor.collectors.NoSuchCollector'"), output());
	}

	@Test
	void theProgramWritesTheJsonFileOfAnAuditRowAndStopsCleanlyOnSigterm() throws Exception
	{
		StandInData data = new StandInData(Files.createDirectories(_dir.resolve("data")));
		File saveDir = Files.createDirectories(_dir.resolve("json")).toFile();
		Path config = Files.writeString(_dir.resolve("auditor.properties"), String.join("\n",
			"Main.collector.classes = sek.ase.auditor.collectors.SybAuditCollector",
			"SybAbstractCollector.jdbc.url = jdbc:asestandin:" + data._folder,
			"SybAuditCollector.sleepTime.seconds = 1",
			"WriterToFile.saveDir = " + saveDir));
		Process p = start(config.toString());

		// Appended after the start; with a one-second sleep the collector finds it at a later
		// sample. The value the last assertion looks for is in this row.
		data.append("sysaudits", "Login|45|1|17|2026-12-18 09:00:00.000|1|3|1|||alice|master|||; ; ; ; ; ; alice/ase|0");
		long end = System.currentTimeMillis() + 30_000;
		// the file is complete once the saver logs it; a stop in the middle of a write would leave it empty
		while ( ! output().contains("Saved JSON content to file") && System.currentTimeMillis() < end)
			Thread.sleep(50);
		// destroy asks the process to end normally, which runs Main's shutdown hook and its stop
		// sequence.
		p.destroy();

		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertTrue(output().contains("Main - Stopped."), output());
		assertEquals(1, saveDir.list().length, output());
		assertTrue(Files.readString(saveDir.listFiles()[0].toPath()).contains("\"eiField_PrincipalInfo\" : \"alice/ase\""));
	}
}
