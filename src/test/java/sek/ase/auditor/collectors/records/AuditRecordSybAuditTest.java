/*
 * Tests how AuditRecordSybAudit splits its extra info, and gives other tests two helpers: record
 * builds a record with fixed values and the given event and extra info, and json renders any
 * AuditRecord through createJson into a Jackson tree.
 */
package sek.ase.auditor.collectors.records;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.StringWriter;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

public class AuditRecordSybAuditTest
{
	public static AuditRecordSybAudit record(int event, String extraInfo)
	{
		AuditRecordSybAudit rec = new AuditRecordSybAudit();
		rec.setSybAuditEntry("event " + event, event, 1, 17, Timestamp.valueOf("2026-12-01 10:00:00.5"), 1, 2, 1, 0, "0x0A", "sa", "master", null, null, extraInfo, 0);
		return rec;
	}

	public static JsonNode json(AuditRecord rec) throws Exception
	{
		StringWriter sw = new StringWriter();
		// The generator buffers, so it must be closed before sw is read, or the tree would miss
		// what createJson wrote.
		try (JsonGenerator gen = new JsonFactory().createGenerator(sw))
		{
			rec.createJson(gen);
		}
		return new ObjectMapper().readTree(sw.toString());
	}

	@Test
	void configEventIsMergedThenSplitIntoItsFields() throws Exception
	{
		AuditRecordSybAudit rec = record(154, "sa_role sso_role; sp_configure; 0; 1; ^1area");
		// This is the continuation row with sequence 2: its text is appended unchanged, and the
		// record then reports sequence 2.
		rec.getSybAuditEntry().addExtraInfo("^2type^3target^4element^5old^6new^7mode^8inst^9; ; ", 2);
		rec.getSybAuditEntry().normalizeExtraInfo();

		JsonNode audit = json(rec).get("sybAudit");
		assertEquals(2, audit.get("sequence").asInt());
		assertEquals("sa_role sso_role; sp_configure; 0; 1; ^1area^2type^3target^4element^5old^6new^7mode^8inst^9; ; ", audit.get("extraInfo").asText());
		// Semicolon pieces are trimmed and read by position: roles, sub-command, previous value
		// and current value, so ' 0' gives '0'.
		assertEquals("sa_role sso_role", audit.get("eiField_Roles").asText());
		assertEquals("sp_configure", audit.get("eiField_SubCommand").asText());
		assertEquals("0", audit.get("eiField_PreviousValue").asText());
		assertEquals("1", audit.get("eiField_CurrentValue").asText());
		assertFalse(audit.has("eiField_ProxyInfo"), "a piece that trims to empty has no value");
		// Each ^n starts a value that runs to the next marker, so ^1 to ^8 give area, type,
		// target, element, old, new, mode and instance id, and ^9 closes the last.
		assertEquals("area", audit.get("eiConfig_area").asText());
		assertEquals("type", audit.get("eiConfig_type").asText());
		assertEquals("target", audit.get("eiConfig_target").asText());
		assertEquals("element", audit.get("eiConfig_element").asText());
		assertEquals("old", audit.get("eiConfig_oldvalue").asText());
		assertEquals("new", audit.get("eiConfig_newvalue").asText());
		assertEquals("mode", audit.get("eiConfig_mode").asText());
		assertEquals("inst", audit.get("eiConfig_instanceid").asText());
		// The first 23 characters hold the time to milliseconds, showing the half second set by
		// record().
		assertEquals("2026-12-01T10:00:00.500", audit.get("eventTime").asText().substring(0, 23));
	}

	@Test
	void otherEventsGetNoConfigFieldsAndPlainExtraInfoIsNotSplit() throws Exception
	{
		// In event 45 the ^ markers stay inside the fifth piece and make no eiConfig_ values.
		AuditRecordSybAudit rec = record(45, "sa_role; drop; ; ; ^1area^2type^3");
		rec.getSybAuditEntry().normalizeExtraInfo();
		JsonNode audit = json(rec).get("sybAudit");
		assertEquals("drop", audit.get("eiField_SubCommand").asText());
		assertFalse(audit.has("eiConfig_area"));

		rec = record(45, "no semicolon here");
		rec.getSybAuditEntry().normalizeExtraInfo();
		audit = json(rec).get("sybAudit");
		assertFalse(audit.has("eiField_Roles"));
		assertFalse(audit.has("sysProcessesInfo"));
		// A record with no entry set is empty; one made by record() is not.
		assertTrue(new AuditRecordSybAudit().isEmpty());
		assertFalse(rec.isEmpty());
	}
}
