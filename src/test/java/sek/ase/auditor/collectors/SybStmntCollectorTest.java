/*
 * Tests SybStmntCollector, which sends monSysSQLText batches and, with statement details on, adds
 * each batch's monSysStatement rows. Each sample call takes one getData and maps batch id to
 * statement count, and statement builds a statement row of spid 17. With details, the tests see a
 * held batch sent after a later batch of the same process, after the end of the process, or after
 * a new process takes its spid.
 */
package sek.ase.auditor.collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sek.ase.auditor.collectors.records.AuditRecordSybAuditTest.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sek.ase.auditor.collectors.records.AuditRecord;

class SybStmntCollectorTest
{
	@TempDir
	Path _dir;

	/** batch id: statement count of each record of the sample */
	static Map<Integer, Integer> sample(SybAbstractCollector collector) throws Exception
	{
		Map<Integer, Integer> batches = new TreeMap<>();
		for (AuditRecord record : collector.getData().getRecords())
		{
			JsonNode mda = json(record).get("sybMda");
			batches.put(mda.get("batchId").asInt(), mda.has("statements") ? mda.get("statements").size() : 0);
		}
		return batches;
	}

	static String statement(int batchId, int ssqlId)
	{
		// Only batch id and ssqlId vary; the tests use ssqlId 0, and 77 for the batch that the
		// assertion message below says is sent by its cached statement.
		return "17|1114129|" + batchId + "|" + ssqlId + "|1|1|4|0|12|0|2026-12-18 09:00:05.000|2026-12-18 09:00:05.020";
	}

	@Test
	void withoutDetailsEachBatchIsSentAtOnceAndSkipsAreCounted() throws Exception
	{
		StandInData data = new StandInData(_dir);
		// Spid 17 gives a two-line batch, a waitfor batch for the skip regex, and a DYNAMIC_SQL
		// prepare and its execution. Spid 23's batch is expected to drop out by the program-name
		// regex, as the one program skip counted below shows.
		data.append("monSysSQLText", "17|1114129|alice|5|1|select name", "17|1114129|alice|5|2| from sysobjects", "17|1114129|alice|6|1|waitfor delay '0:0:1'", "23|1507351|bob|3|1|select 1");
		data.append("monSysSQLText", "17|1114129|alice|7|1|DYNAMIC_SQL dyn101:", "17|1114129|alice|7|2|create proc dyn101 as select 2", "17|1114129|alice|7|3| from t", "17|1114129|alice|8|1|DYNAMIC_SQL dyn101:");
		data.append("monSysStatement", statement(5, 0));

		SybStmntCollector collector = new SybStmntCollector();
		collector.init(data.conf(SybStmntCollector.PROPKEY_skipSqlTextRegex, "waitfor.*", SybStmntCollector.PROPKEY_keepSqlTextRegex, "", "SybStmntCollector.skip.loginName.regex", "auditor", "SybStmntCollector.skip.programName.regex", "billing-.*"));

		// With an empty keep regex the raw DYNAMIC_SQL text of batch 7 is kept as well, beside the
		// resolved form of batch 8.
		assertEquals(Set.of("select name from sysobjects", "DYNAMIC_SQL dyn101:create proc dyn101 as select 2 from t", "/* DYNAMIC-SQL: */ select 2 from t"), SybMdaCollectorTest.sqlTexts(collector));
		// Without details the statement row of batch 5 yields no record of its own, so the next
		// sample is empty.
		assertEquals(Map.of(), sample(collector));
		String statistics = collector.getStatisticsMessageAndReset();
		assertTrue(statistics.contains("TotalProgramSkipCount=1 (1)") && statistics.endsWith(", TotalSqlTextSkipCount=1 (1)"), statistics);
	}

	@Test
	void withDetailsABatchIsHeldUntilItIsCompleteThenSentWithItsStatements() throws Exception
	{
		StandInData data = new StandInData(_dir);
		SybStmntCollector collector = new SybStmntCollector();
		collector.init(data.conf(SybStmntCollector.PROPKEY_sampleStatementDetails, "true", "SybStmntCollector.skip.loginName.regex", "auditor"));

		data.append("monSysSQLText", "17|1114129|alice|5|1|select 1");
		data.append("monSysStatement", statement(5, 0));
		assertEquals(Map.of(), sample(collector), "batch 5 may have more statements");

		data.append("monSysSQLText", "17|1114129|alice|6|1|select 2");
		data.append("monSysStatement", statement(6, 77));
		assertEquals(Map.of(5, 1, 6, 1), sample(collector), "5 by the later batch, 6 by its cached statement");

		data.append("monSysSQLText", "17|1114129|alice|7|1|select 3");
		data.append("monSysStatement", statement(7, 0));
		// Batch 7 is again the newest batch of a running process and is held.
		assertEquals(Map.of(), sample(collector));

		// Removing spid 17's sysprocesses row ends the process; the time-to-live of -1 set by
		// StandInData makes the next sample see that at once.
		Files.write(data.file("sysprocesses"), Files.readAllLines(data.file("sysprocesses")).stream().filter(line -> ! line.startsWith("17\t")).toList());
		assertEquals(Map.of(7, 1), sample(collector), "the process is gone");
	}

	@Test
	void withDetailsTheHeldBatchOfAProcessIsSentWhenANewProcessTakesItsSpidNumber() throws Exception
	{
		StandInData data = new StandInData(_dir);
		SybStmntCollector collector = new SybStmntCollector();
		collector.init(data.conf(SybStmntCollector.PROPKEY_sampleStatementDetails, "true", "SybStmntCollector.skip.loginName.regex", "auditor"));

		data.append("monSysSQLText", "17|1114129|alice|5|1|select 1");
		data.append("monSysStatement", statement(5, 0));
		assertEquals(Map.of(), sample(collector));

		// Giving spid 17 a new process id makes the held batch 5 belong to a process that is gone.
		Files.writeString(data.file("sysprocesses"), Files.readString(data.file("sysprocesses")).replace("17\t1114129", "17\t1114200"));
		data.append("monSysSQLText", "17|1114200|alice|1|1|select 2");
		assertEquals(Map.of(5, 1), sample(collector), "batch 5 of the old process, batch 1 of the new one is held");
	}
}
