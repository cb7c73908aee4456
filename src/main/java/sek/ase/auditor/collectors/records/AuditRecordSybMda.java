/*
 * Builds one audit record from a batch's SQL text, its optional monSysStatement rows and its
 * sysprocesses entry, and writes them as JSON inside the object that AuditRecord.createJson opens.
 * The nested MonSqlStatementEntry carries one statement row: getSql builds the select, the
 * constructor reads a row of it by column position, and createJson writes it. The column order of
 * the select and of the constructor must therefore stay the same.
 */
package sek.ase.auditor.collectors.records;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import sek.ase.auditor.collectors.SybStmntCollector;
import sek.ase.auditor.collectors.SybSysProcessesCache;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.TimeUtils;

/**
 * Audit Record holding the SQL text of one batch, optionally its statements from monSysStatement,
 * and the matching sysprocesses entry
 */
public class AuditRecordSybMda
extends AuditRecord
{
	/**
	 * May stay null; then the record writes no process fields.
	 */
	private SybSysProcessesCache.SybSysProcessesEntry _sybSysProcessEntry;

	/**
	 * A null text leaves out the sybMda object; if there is no process entry either, the record
	 * writes nothing and isEmpty is true.
	 */
	private String _sqlText;
	private int    _spid;
	private int    _kpid;
	private int    _batchId;
	private String _serverLogin;
	private List<MonSqlStatementEntry> _statements;

	public void setSqlTextEntry(int spid, int kpid, int batchId, String serverLogin, String sqlText, List<MonSqlStatementEntry> statements)
	{
		_spid        = spid;
		_kpid        = kpid;
		_batchId     = batchId;
		_serverLogin = serverLogin;
		_sqlText     = sqlText;
		_statements  = statements;
	}

	public void setSybSysProcessesEntry(SybSysProcessesCache.SybSysProcessesEntry sybSysProcessEntry)
	{
		_sybSysProcessEntry = sybSysProcessEntry;
	}

	/**
	 * Writes a "sybMda" object when SQL text is set, with its statements when there are any, then
	 * lets the sysprocesses entry add its own output to the same enclosing object.
	 */
	@Override
	public void createJsonForRecord(JsonGenerator gen)
	throws IOException
	{
		if (_sqlText != null)
		{
			gen.writeFieldName("sybMda");
			gen.writeStartObject();

			gen.writeNumberField("spid",        _spid);
			gen.writeNumberField("kpid",        _kpid);
			gen.writeNumberField("batchId",     _batchId);
			gen.writeStringField("serverLogin", _serverLogin);
			gen.writeStringField("sqlText",     _sqlText);

			if (_statements != null && ! _statements.isEmpty())
			{
				gen.writeFieldName("statements");
				gen.writeStartArray();
				for (MonSqlStatementEntry entry : _statements)
					entry.createJson(gen);
				gen.writeEndArray();
			}

			gen.writeEndObject();
		}

		// The entry writes its fields straight into the enclosing record object, beside sybMda
		// rather than inside it, because sybMda's object is already closed here.
		if (_sybSysProcessEntry != null)
			_sybSysProcessEntry.createJsonForRecord(gen);
	}

	/**
	 * One row of master.dbo.monSysStatement
	 */
	public static class MonSqlStatementEntry
	{
		public int       SPID;
		public int       KPID;
		public int       BatchID;
		public int       SsqlId;
		public int       StatementNumber;
		public int       LineNumber;
		public int       DBID;
		public int       ProcedureID;
		public int       RowsAffected;
		public int       ErrorStatus;
		public Timestamp StartTime;
		public Timestamp EndTime;
		public String    ProcName;

		/**
		 * The select of monSysStatement; with SybStmntCollector.sample.statement.procName it also
		 * selects the procedure name of each statement.
		 */
		public static String getSql()
		{
			// Read from the combined configuration at each call, so the flag in force when the
			// select is built decides whether a thirteenth column exists.
			boolean sampleProcName = Configuration.getCombinedConfiguration().getBooleanProperty(SybStmntCollector.PROPKEY_sampleStatementProcName, SybStmntCollector.DEFAULT_sampleStatementProcName);

			return ""
				+ "select \n"
				+ "     SPID \n"
				+ "    ,KPID \n"
				+ "    ,BatchID \n"
				+ "    ,SsqlId \n"
				+ "    ,StatementNumber \n"
				+ "    ,LineNumber \n"
				+ "    ,DBID \n"
				+ "    ,ProcedureID \n"
				+ "    ,RowsAffected \n"
				+ "    ,ErrorStatus \n"
				+ "    ,StartTime \n"
				+ "    ,EndTime \n"
				+ (sampleProcName ? "    ,ProcName = object_name(ProcedureID, DBID) \n" : "")
				+ "from master.dbo.monSysStatement \n"
				+ "";
		}

		public MonSqlStatementEntry(ResultSet rs)
		throws SQLException
		{
			// Columns are read by position, in the order getSql selects them; getInt gives 0 for a
			// SQL NULL.
			SPID            = rs.getInt      (1);
			KPID            = rs.getInt      (2);
			BatchID         = rs.getInt      (3);
			SsqlId          = rs.getInt      (4);
			StatementNumber = rs.getInt      (5);
			LineNumber      = rs.getInt      (6);
			DBID            = rs.getInt      (7);
			ProcedureID     = rs.getInt      (8);
			RowsAffected    = rs.getInt      (9);
			ErrorStatus     = rs.getInt      (10);
			StartTime       = rs.getTimestamp(11);
			EndTime         = rs.getTimestamp(12);

			// The thirteenth column exists only when getSql added ProcName: without the flag the
			// select has 12 columns and ProcName stays null, so createJson leaves procName out.
			if (rs.getMetaData().getColumnCount() > 12)
				ProcName    = rs.getString   (13);
		}

		public void createJson(JsonGenerator gen)
		throws IOException
		{
			gen.writeStartObject();
			gen.writeNumberField("spid",            SPID);
			gen.writeNumberField("kpid",            KPID);
			gen.writeNumberField("batchId",         BatchID);
			gen.writeNumberField("ssqlId",          SsqlId);
			gen.writeNumberField("statementNumber", StatementNumber);
			gen.writeNumberField("lineNumber",      LineNumber);
			gen.writeNumberField("dbid",            DBID);
			gen.writeNumberField("procedureId",     ProcedureID);
			if (ProcName != null)
				gen.writeStringField("procName",    ProcName);
			gen.writeNumberField("rowsAffected",    RowsAffected);
			gen.writeNumberField("errorStatus",     ErrorStatus);
			// toStringIso8601 gives null for a null time, so a missing start or end time has no
			// formatted text.
			gen.writeStringField("startTime",       TimeUtils.toStringIso8601(StartTime));
			gen.writeStringField("endTime",         TimeUtils.toStringIso8601(EndTime));
			gen.writeEndObject();
		}
	}
}
