package sek.ase.auditor.collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sek.ase.auditor.collectors.records.AuditRecordSybAuditTest.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sek.ase.auditor.collectors.records.AuditRecord;

class SybAuditCollectorTest
{
	@TempDir
	Path _dir;

	@Test
	void auditRowsBecomeRecordsWithSplitFieldsProcessDetailsAndRoles() throws Exception
	{
		StandInData data = new StandInData(_dir);
		// The first two rows share spid, event and time and carry sequence 1 and 2, so one record
		// is expected whose extraInfo is the second text appended to the first; of the two login
		// rows only the named one matches probe.*.
		data.append("sysaudits",
			"Exec Procedure|38|1|23|2026-12-18 09:01:00.000|1|4|4|99|0x0a1b|bob|salesdb|close_month|dbo|oper_role; ; ; ; first part, |0",
			"Exec Procedure|38|1|23|2026-12-18 09:01:00.000|2|4|4|99|0x0a1b|bob|salesdb|close_month|dbo|second part; ; bob/ase|0",
			"Login|45|1|31|2026-12-18 09:01:30.000|1|9|1||||master|||; ; ; ; probe; ; |0",
			"Login|45|1|32|2026-12-18 09:01:40.000|1|9|1|||probe_user|master|||; ; ; ; probe; ; |0",
			"Config|154|1|17|2026-12-18 09:02:00.000|1|3|1|||alice|master|||sa_role; ; ; ; ^1server^2option^3^4max memory^51000^62000^7dynamic^80^9; ; |0");

		SybAuditCollector collector = new SybAuditCollector();
		collector.init(data.conf("SybAuditCollector.skip.loginName.regex", "probe.*"));
		List<AuditRecord> records = collector.getData().getRecords();

		assertEquals(3, records.size(), "the login with no name is kept, probe_user is skipped");
		JsonNode exec = json(records.get(0));
		assertEquals("oper_role; ; ; ; first part, second part; ; bob/ase", exec.get("sybAudit").get("extraInfo").asText());
		assertEquals("first part, second part", exec.get("sybAudit").get("eiField_OtherInfo").asText());
		assertEquals("bob/ase", exec.get("sybAudit").get("eiField_PrincipalInfo").asText());
		// The xactid column holds 0x0a1b in the data and is expected back in upper-case hex.
		assertEquals("0x0A1B", exec.get("sybAudit").get("xactid").asText());
		assertEquals("billing-app", exec.get("sysProcessesInfo").get("programName").asText());
		assertEquals("oper_role", exec.get("sysProcessesInfo").get("roleNames").asText());

		assertTrue(json(records.get(1)).get("sysProcessesInfo") == null, "spid 31 has no process");

		JsonNode config = json(records.get(2));
		assertEquals("max memory", config.get("sybAudit").get("eiConfig_element").asText());
		assertEquals("2000", config.get("sybAudit").get("eiConfig_newvalue").asText());
		// The row's own role piece names sa_role only, so the two expected roles come from the
		// folder's role data, not from extraInfo.
		assertEquals("sa_role, sso_role", config.get("sysProcessesInfo").get("roleNames").asText());

		assertTrue(collector.getStatisticsMessageAndReset().contains("TotalLoginSkipCount=1 (1)"));
		assertEquals(0, collector.getData().getRecords().size(), "each audit row comes once");
	}
}
