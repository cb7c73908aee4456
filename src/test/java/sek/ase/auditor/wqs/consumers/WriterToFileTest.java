/*
 * Tests WriterToFile, which saves each record as a JSON file in a directory through a configured
 * number of saver threads; conf builds that configuration.
 */
package sek.ase.auditor.wqs.consumers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sek.ase.auditor.collectors.records.AuditRecordSybAudit;
import sek.ase.auditor.collectors.records.AuditRecordSybAuditTest;
import sek.ase.auditor.utils.Configuration;

class WriterToFileTest
{
	@TempDir
	Path _dir;

	static Configuration conf(String saveDir, int threads)
	{
		Configuration conf = new Configuration();
		conf.setProperty(WriterToFile.PROPKEY_saveDir, saveDir);
		conf.setProperty(WriterToFile.PROPKEY_saveThreadCount, "" + threads);
		return conf;
	}

	@Test
	void writesOneJsonFilePerRecordAndNoneForAnEmptyRecord() throws Exception
	{
		WriterToFile writer = new WriterToFile();
		writer.init(conf(_dir.toString(), 2));
		writer.startServices();
		writer.saveRecord(AuditRecordSybAuditTest.record(1, "a"));
		writer.saveRecord(new AuditRecordSybAudit());
		writer.saveRecord(AuditRecordSybAuditTest.record(2, "b"));

		long end = System.currentTimeMillis() + 10_000;
		// Saver threads write in the background, so the test polls up to 10 s for two files and
		// then waits 200 ms more, giving any third file time to appear.
		while (_dir.toFile().list().length < 2 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		Thread.sleep(200);
		writer.stopServices(1000);

		File[] files = _dir.toFile().listFiles();
		assertEquals(2, files.length);
		int events = 0;
		for (File f : files)
		{
			assertTrue(f.getName().matches("FileSaver-\\d\\..*\\.json"), f.getName());
			// Summing the event numbers shows which records were saved: 1 + 2 = 3, so the empty
			// record made no file.
			events += new ObjectMapper().readTree(f).get("sybAudit").get("event").asInt();
		}
		assertEquals(3, events);
		// The statistics show two sends and no failures, so the empty record is not counted as
		// sent.
		assertTrue(writer.getStatistics().toString().startsWith("totalSendCount=2 (2), totalFailCount=0 (0)"));
	}

	@Test
	void refusesAMissingDirectoryAndNoSaverThreads()
	{
		assertThrows(Exception.class, () -> new WriterToFile().init(conf(_dir.resolve("missing").toString(), 1)));
		assertThrows(Exception.class, () -> new WriterToFile().init(conf(_dir.toString(), 0)));
	}
}
