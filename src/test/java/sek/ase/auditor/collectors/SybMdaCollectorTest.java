package sek.ase.auditor.collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sek.ase.auditor.collectors.records.AuditRecordSybAuditTest.json;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sek.ase.auditor.collectors.records.AuditRecord;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.wqs.WriterQueue;
import sek.ase.auditor.wqs.consumers.WriterToFile;

class SybMdaCollectorTest
{
	@TempDir
	Path _dir;

	static Set<String> sqlTexts(SybAbstractCollector collector) throws Exception
	{
		Set<String> texts = new TreeSet<>();
		for (AuditRecord record : collector.getData().getRecords())
			texts.add(json(record).get("sybMda").get("sqlText").asText());
		return texts;
	}

	@Test
	void batchesAreAssembledDynamicSqlResolvedAndTheRegexesApplied() throws Exception
	{
		StandInData data = new StandInData(_dir);
		data.append("monSysSQLText",
			"17|1114129|alice|5|1|select name from sysobjects",
			"17|1114129|alice|5|2| where type = 'U'",
			"17|1114129|alice|6|1|waitfor delay '00:00:05'",
			"23|1507351|bob|3|1|DYNAMIC_SQL dyn101:",
			"23|1507351|bob|3|2|create proc dyn101 as select balance from accounts",
			"23|1507351|bob|3|3| where id = @p0",
			"23|1507351|bob|4|1|DYNAMIC_SQL dyn101:");

		SybMdaCollector collector = new SybMdaCollector();
		collector.init(data.conf(
			SybMdaCollector.PROPKEY_skipSqlTextRegex, "waitfor.*",
			SybMdaCollector.PROPKEY_keepSqlTextRegex, "select.*|/\\* DYNAMIC-SQL: \\*/.*",
			"SybMdaCollector.skip.loginName.regex", "auditor"));

		assertEquals(Set.of("select name from sysobjects where type = 'U'", "/* DYNAMIC-SQL: */ select balance from accounts where id = @p0"), sqlTexts(collector));
	}

	@Test
	void aSpidNumberReusedByANewProcessInOneSampleKeepsTheBatchesOfBoth() throws Exception
	{
		StandInData data = new StandInData(_dir);
		// These rows have the same spid, batch and line number but a different process id, so they
		// are two processes; two texts are expected, not one batch of two lines.
		data.append("monSysSQLText", "17|1114129|alice|5|1|select 'old process'", "17|1114200|alice|5|1|select 'new process'");

		SybMdaCollector collector = new SybMdaCollector();
		collector.init(data.conf("SybMdaCollector.skip.loginName.regex", "auditor"));
		assertEquals(Set.of("select 'old process'", "select 'new process'"), sqlTexts(collector));
	}

	@Test
	void theBacklogCanBeDiscardedOnConnect() throws Exception
	{
		StandInData data = new StandInData(_dir);
		data.append("monSysSQLText", "17|1114129|alice|5|1|select 'old'");

		SybMdaCollector collector = new SybMdaCollector();
		// Clearing on connect discards what monSysSQLText already holds, so the first sample is
		// empty, while a row appended afterwards still comes.
		collector.init(data.conf(SybMdaCollector.PROPKEY_clearMonTablesOnConnect, "true", "SybMdaCollector.skip.loginName.regex", "auditor"));
		assertEquals(Set.of(), sqlTexts(collector));

		data.append("monSysSQLText", "17|1114129|alice|6|1|select 'new'");
		assertEquals(Set.of("select 'new'"), sqlTexts(collector));
	}

	@Test
	void aServerWithoutMonitoringIsRefusedAndTriedAgainAtTheNextSample() throws Exception
	{
		StandInData data = new StandInData(Files.createDirectories(_dir.resolve("data")));
		// Only config 356 differs between this write and the one at the retry below, 0 here and 1
		// there, so that row alone decides the refusal.
		data.write("syscurconfigs", "config|value", "356|0", "357|1", "358|5000", "359|1", "360|50000");

		SybMdaCollector collector = new SybMdaCollector();
		collector.init(data.conf("SybMdaCollector.skip.loginName.regex", "auditor"));
		SQLException ex = assertThrows(SQLException.class, collector::getData);
		assertTrue(ex.getMessage().contains("'enable monitoring'"), ex.getMessage());

		// through the sampling loop, the writer queue and WriterToFile
		File saveDir = Files.createDirectories(_dir.resolve("json")).toFile();
		WriterToFile writer = new WriterToFile();
		Configuration conf = new Configuration();
		conf.setProperty(WriterToFile.PROPKEY_saveDir, saveDir.toString());
		writer.init(conf);
		writer.startServices();
		WriterQueue queue = new WriterQueue(conf, List.of(writer));
		queue.start();
		collector.setWriterQueue(queue);
		new Thread(collector).start();

		data.append("monSysSQLText", "17|1114129|alice|5|1|select 1");
		Thread.sleep(1500);
		// After 1.5 s of refused samples no file exists; the appended row stays unread and is the
		// one written once the server passes.
		assertEquals(0, saveDir.list().length);

		data.write("syscurconfigs", "config|value", "356|1", "357|1", "358|5000", "359|1", "360|50000");
		long end = System.currentTimeMillis() + 15_000;
		while (saveDir.list().length == 0 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		collector.stop(5000);
		queue.stop();
		writer.stopServices(1000);

		assertEquals(1, saveDir.list().length);
		assertTrue(Files.readString(saveDir.listFiles()[0].toPath()).contains("\"select 1\""));
	}
}
