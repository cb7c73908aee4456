/*
 * Polls the ASE monitoring tables master.dbo.monSysSQLText and, optionally,
 * master.dbo.monSysStatement on each sample, and turns every executed SQL batch into an
 * AuditRecordSybMda added to a WriterQueueContainer. init loads settings and compiles the
 * skip/keep regexes, onConnect refuses connections whose server monitoring settings are below
 * configured minimums, and getData is the per-sample entry point. Text rows are grouped by process
 * (SPID+KPID) and then by BatchID through SpidSqlTextManager, SpidEntry and BatchIdEntry. In
 * text-only mode a fresh manager is built per sample and every batch is sent at once; in
 * statement-details mode one manager lives across samples and a batch is held until it looks
 * complete. After each read a marker batch is executed so the next sample can warn when the marker
 * is missing, which hints that the server's message pipe overflowed.
 */
package sek.ase.auditor.collectors;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.collectors.records.AuditRecordSybMda;
import sek.ase.auditor.utils.AseUtils;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.utils.TimeUtils;
import sek.ase.auditor.wqs.WriterQueueContainer;

/**
 * Overrides init, printConfig, onConnect, getData and getStatisticsMessageAndReset from
 * SybAbstractCollector; includeLoginName, includeProgramName, getConnection and isNewConnection
 * are not defined here and come from that superclass chain.
 */
public class SybStmntCollector extends SybAbstractCollector
{
	private static Logger _logger = LogManager.getLogger();

	/** 
	 * key in Configuration as a string with a REGEX to skip SQL from logged to audit. Empty or null<br>
	 * example: 'SybStmntCollector.skip.sqlText.regex = .*waitfor.*delay.*'<br>
	 */
	public static final String   PROPKEY_skipSqlTextRegex = "SybStmntCollector.skip.sqlText.regex";
	/**
	 * A null skip regex disables skip filtering; when both regexes are set, a skip match rejects
	 * the text before the keep regex is consulted.
	 */
	public static final String   DEFAULT_skipSqlTextRegex = null;
	
	/** 
	 * key in Configuration as a string with a REGEX to keep only the SQL from being logged to audit. Null or empty means keep ALL.<br>
	 * example: 'SybStmntCollector.keep.sqlText.regex = ^some_proc.*'<br>
	 */
	public static final String   PROPKEY_keepSqlTextRegex = "SybStmntCollector.keep.sqlText.regex";
	public static final String   DEFAULT_keepSqlTextRegex = null;

	/** key in Configuration for the sleep time, in seconds, between samples */
	public static final String   PROPKEY_sleepTimeInSeconds       = "SybStmntCollector.sleepTime.seconds";
	public static final int      DEFAULT_sleepTimeInSeconds       = 1;

	/**
	 * Only acts on the first getData call after a new connection, where both monitoring tables are
	 * handed to clearTable before the regular reads.
	 */
	public static final String PROPKEY_clearMonTablesOnConnect = "SybStmntCollector.clearMonTablesOnConnect";
	public static final boolean DEFAULT_clearMonTablesOnConnect = false;

	/**
	 * When true each getData call logs its banner at info level; otherwise the banner only appears
	 * when debug logging is on.
	 */
	public static final String   PROPKEY_printGetData         = "SybStmntCollector.print.getData";
	public static final boolean  DEFAULT_printGetData         = false;
	
	/** 
	 * If true also grabs data from: master.dbo.monSysStatement<br>
	 * If false grabs data only from: master.dbo.monSysSQLText<br>
	 */
	public static final String   PROPKEY_sampleStatementDetails = "SybStmntCollector.sample.statement.details";
	public static final boolean  DEFAULT_sampleStatementDetails = false;

	public static final String   PROPKEY_sampleStatementProcName = "SybStmntCollector.sample.statement.procName";
	public static final boolean  DEFAULT_sampleStatementProcName = false;
	
	/**
	 * Read again on every statistics call rather than once in init.
	 */
	public static final String   PROPKEY_statistics_printSpidSqlTextManagerInfo = "SybStmntCollector.statistics.printSpidSqlTextManagerInfo";
	public static final boolean  DEFAULT_statistics_printSpidSqlTextManagerInfo = false;

	
	/**
	 * Loaded in init; it selects which of the two paths getData takes and which SpidSqlTextManager
	 * receives text rows.
	 */
	private boolean    _sampleStatementDetails   = false; // did we sample master.dbo.monSysStatement, otherwise we was in master.dbo.monSysSQLText
	private boolean    _clearMonTablesOnConnect  = false;
	private boolean    _printGetData             = false;

	private String     _skipSqlTextRegex         = DEFAULT_skipSqlTextRegex;
	private String     _keepSqlTextRegex         = DEFAULT_keepSqlTextRegex;
	/**
	 * These initializers only compile the null defaults, giving null patterns; init recompiles
	 * both from configuration.
	 */
	private Pattern    _skipSqlTextPattern       = _skipSqlTextRegex == null ? null : Pattern.compile(_skipSqlTextRegex);
	private Pattern    _keepSqlTextPattern       = _keepSqlTextRegex == null ? null : Pattern.compile(_keepSqlTextRegex);
	/**
	 * The total counts texts rejected by includeSqlText over the collector's life; the last value
	 * is the total at the previous statistics report, so their difference is the count for the
	 * interval.
	 */
	private long       _totalSqlTextSkipCount    = 0;
	private long       _lastSqlTextSkipCount     = 0;
	
	/**
	 * The five PROPKEY_aseConfig values are minimums: checkAseMonitoringConfig fails when the
	 * server's running value is strictly below the configured one, so a value equal to the minimum
	 * passes.
	 */
	public static final String PROPKEY_aseConfig_enable_monitoring = "SybStmntCollector.ase.config.enable_monitoring";
	public static final int    DEFAULT_aseConfig_enable_monitoring = 1;

	public static final String PROPKEY_aseConfig_sql_text_pipe_active = "SybStmntCollector.ase.config.sql_text_pipe_active";
	public static final int    DEFAULT_aseConfig_sql_text_pipe_active = 1;

	public static final String PROPKEY_aseConfig_sql_text_pipe_max_messages = "SybStmntCollector.ase.config.sql_text_pipe_max_messages";
	public static final int    DEFAULT_aseConfig_sql_text_pipe_max_messages = 1000;

	public static final String PROPKEY_aseConfig_statement_pipe_active = "SybStmntCollector.ase.config.statement_pipe_active";
	public static final int    DEFAULT_aseConfig_statement_pipe_active = 1;

	public static final String PROPKEY_aseConfig_statement_pipe_max_messages = "SybStmntCollector.ase.config.statement_pipe_max_messages";
	public static final int    DEFAULT_aseConfig_statement_pipe_max_messages = 10000;

	/**
	 * Server option names passed to AseUtils.getAseConfigRunValue and quoted in the sp_configure
	 * hint of each warning.
	 */
	public static final String CFGNAME_aseConfig_enable_monitoring           = "enable monitoring";
	public static final String CFGNAME_aseConfig_sql_text_pipe_active         = "sql text pipe active";
	public static final String CFGNAME_aseConfig_sql_text_pipe_max_messages   = "sql text pipe max messages";
	public static final String CFGNAME_aseConfig_statement_pipe_active        = "statement pipe active";
	public static final String CFGNAME_aseConfig_statement_pipe_max_messages  = "statement pipe max messages";

	/**
	 * Used only in statement-details mode, where it persists across getData calls so a batch whose
	 * text arrived can wait for later monSysStatement rows; entries leave it only through
	 * removeMarkedForRemoval.
	 */
	private SpidSqlTextManager _instanceSpidSqlTextManager = new SpidSqlTextManager();
	
	/**
	 * Statement rows carry no SQL text, so the marker's text is found in monSysSQLText first and
	 * the SPID, KPID and BatchID it ran under are recorded so the monSysStatement pass can
	 * recognise it by those ids alone.
	 */
	private static class MdaCheckMarker
	{
		String _sqlMarker;
		
		/** set when _sqlMarker is found in monSysSQLText */
		int _spid;
		/**
		 * Written during the monSysSQLText pass of a getData call and read by the monSysStatement
		 * pass of the same call; if the text is not found the whole marker is dropped, so ids from
		 * an earlier sample are never compared.
		 */
		int _kpid;
		int _batchId;
		
		@Override
		public String toString()
		{
			return "MdaCheckMarker [spid=" + _spid + ", kpid=" + _kpid + ", batchId=" + _batchId + ", sqlMarker='" + _sqlMarker + "']";
		}
	}
	
	/** used to check if the previously sent _sqlMarker shows up in monSysSQLText and monSysStatement */
	private MdaCheckMarker _mdaCheckMarker;

	
	
	/**
	 * Settings are read once here; the sleep time is handed to the superclass through
	 * setSleepTimeSec, and printConfig runs last so it logs the values just loaded.
	 */
	@Override
	public void init(Configuration config)
	{
		super.init(config);
		
		_sampleStatementDetails   = getConfig().getBooleanProperty(PROPKEY_sampleStatementDetails, DEFAULT_sampleStatementDetails); 

		_skipSqlTextRegex         = config.getProperty(PROPKEY_skipSqlTextRegex, DEFAULT_skipSqlTextRegex);
		_keepSqlTextRegex         = config.getProperty(PROPKEY_keepSqlTextRegex, DEFAULT_keepSqlTextRegex);
		_clearMonTablesOnConnect  = getConfig().getBooleanProperty(PROPKEY_clearMonTablesOnConnect, DEFAULT_clearMonTablesOnConnect);
		_printGetData             = getConfig().getBooleanProperty(PROPKEY_printGetData, DEFAULT_printGetData);
		
		setSleepTimeSec(          getConfig().getIntProperty(PROPKEY_sleepTimeInSeconds, DEFAULT_sleepTimeInSeconds));
		
		// An invalid regex makes Pattern.compile throw PatternSyntaxException out of init; an
		// empty string compiles to a pattern that fully matches only empty text, so an empty keep
		// regex would reject every non-empty batch.
		_skipSqlTextPattern = _skipSqlTextRegex == null ? null : Pattern.compile(_skipSqlTextRegex);
		_keepSqlTextPattern = _keepSqlTextRegex == null ? null : Pattern.compile(_keepSqlTextRegex);

		printConfig();
	}
	/**
	 * Pads each property key to 40 characters with StringUtil.left so the values line up, then
	 * lets printBaseConfig add the inherited settings with the same width.
	 */
	@Override
	public void printConfig()
	{
		int len = 40;
		_logger.info("Configuration for '" + getName() + "', with full class name '" + this.getClass().getName() + "'.");
		_logger.info("                   " + StringUtil.left(PROPKEY_sampleStatementDetails   , len) + " = " + _sampleStatementDetails);
		_logger.info("                   " + StringUtil.left(PROPKEY_skipSqlTextRegex         , len) + " = " + _skipSqlTextRegex);
		_logger.info("                   " + StringUtil.left(PROPKEY_keepSqlTextRegex         , len) + " = " + _keepSqlTextRegex);
		_logger.info("                   " + StringUtil.left(PROPKEY_sleepTimeInSeconds       , len) + " = " + getSleepTimeSec());
		_logger.info("                   " + StringUtil.left(PROPKEY_clearMonTablesOnConnect  , len) + " = " + _clearMonTablesOnConnect);
		_logger.info("                   " + StringUtil.left(PROPKEY_printGetData             , len) + " = " + _printGetData);
		
		printBaseConfig(len);
	}

	/**
	 * The SQLException from checkAseMonitoringConfig is not caught, so a server below the
	 * configured minimums fails the connect instead of being sampled.
	 */
	@Override
	public void onConnect(Connection conn)
	throws SQLException
	{
		checkAseMonitoringConfig(conn);
	}

	/**
	 * Check ASE Configurations about monitoring
	 * @param conn
	 * @throws SQLException if any of the configurations needs to be increased
	 */
	private void checkAseMonitoringConfig(Connection conn) 
	throws SQLException
	{
		int cfg_enableMonitoring         = getConfig().getIntProperty(PROPKEY_aseConfig_enable_monitoring        , DEFAULT_aseConfig_enable_monitoring);
		int cfg_sqlTextPipeActive        = getConfig().getIntProperty(PROPKEY_aseConfig_sql_text_pipe_active    , DEFAULT_aseConfig_sql_text_pipe_active);
		int cfg_sqlTextPipeMaxMessages   = getConfig().getIntProperty(PROPKEY_aseConfig_sql_text_pipe_max_messages , DEFAULT_aseConfig_sql_text_pipe_max_messages);
		int cfg_statementPipeActive      = getConfig().getIntProperty(PROPKEY_aseConfig_statement_pipe_active   , DEFAULT_aseConfig_statement_pipe_active);
		int cfg_statementPipeMaxMessages = getConfig().getIntProperty(PROPKEY_aseConfig_statement_pipe_max_messages, DEFAULT_aseConfig_statement_pipe_max_messages);

		int ase_enableMonitoring         = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_enable_monitoring);
		int ase_sqlTextPipeActive        = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_sql_text_pipe_active);
		int ase_sqlTextPipeMaxMessages   = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_sql_text_pipe_max_messages);
		int ase_statementPipeActive      = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_statement_pipe_active);
		int ase_statementPipeMaxMessages = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_statement_pipe_max_messages);
		
		List<String> doReconfigure = new ArrayList<>();

		// Check for ENABLE monitoring
		if (ase_enableMonitoring < cfg_enableMonitoring)
		{
			doReconfigure.add(CFGNAME_aseConfig_enable_monitoring);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_enable_monitoring + "' is lower (currently=" + ase_enableMonitoring + ") than the suggested value '" + cfg_enableMonitoring + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_enable_monitoring + "', " + cfg_enableMonitoring);
		}
		
		// Check for SQL TEXT PIPE
		if (ase_sqlTextPipeActive < cfg_sqlTextPipeActive)
		{
			doReconfigure.add(CFGNAME_aseConfig_sql_text_pipe_active);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_sql_text_pipe_active + "' is lower (currently=" + ase_sqlTextPipeActive + ") than the suggested value '" + cfg_sqlTextPipeActive + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_sql_text_pipe_active + "', " + cfg_sqlTextPipeActive);
		}
		
		// Check for SQL TEXT PIPE
		if (ase_sqlTextPipeMaxMessages < cfg_sqlTextPipeMaxMessages)
		{
			doReconfigure.add(CFGNAME_aseConfig_sql_text_pipe_max_messages);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_sql_text_pipe_max_messages + "' is lower (currently=" + ase_sqlTextPipeMaxMessages + ") than the suggested value '" + cfg_sqlTextPipeMaxMessages + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_sql_text_pipe_max_messages + "', " + cfg_sqlTextPipeMaxMessages);
		}
		
		// Check for STATEMENT PIPE
		if (ase_statementPipeActive < cfg_statementPipeActive)
		{
			doReconfigure.add(CFGNAME_aseConfig_statement_pipe_active);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_statement_pipe_active + "' is lower (currently=" + ase_statementPipeActive + ") than the suggested value '" + cfg_statementPipeActive + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_statement_pipe_active + "', " + cfg_statementPipeActive);
		}
		
		// Check for STATEMENT PIPE
		if (ase_statementPipeMaxMessages < cfg_statementPipeMaxMessages)
		{
			doReconfigure.add(CFGNAME_aseConfig_statement_pipe_max_messages);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_statement_pipe_max_messages + "' is lower (currently=" + ase_statementPipeMaxMessages + ") than the suggested value '" + cfg_statementPipeMaxMessages + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_statement_pipe_max_messages + "', " + cfg_statementPipeMaxMessages);
		}
		
		// These info lines are written for every option whether or not it failed, before any
		// exception is raised.
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_enable_monitoring        , 30, "'") + " RunValue is set to: " + StringUtil.left(ase_enableMonitoring         + "", 7) + " Smallest Recommended value: " + cfg_enableMonitoring);
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_sql_text_pipe_active        , 30, "'") + " RunValue is set to: " + StringUtil.left(ase_sqlTextPipeActive        + "", 7) + " Smallest Recommended value: " + cfg_sqlTextPipeActive);
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_sql_text_pipe_max_messages  , 30, "'") + " RunValue is set to: " + StringUtil.left(ase_sqlTextPipeMaxMessages   + "", 7) + " Smallest Recommended value: " + cfg_sqlTextPipeMaxMessages);
		
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_statement_pipe_active       , 30, "'") + " RunValue is set to: " + StringUtil.left(ase_statementPipeActive      + "", 7) + " Smallest Recommended value: " + cfg_statementPipeActive);
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_statement_pipe_max_messages, 30, "'") + " RunValue is set to: " + StringUtil.left(ase_statementPipeMaxMessages + "", 7) + " Smallest Recommended value: " + cfg_statementPipeMaxMessages);
		
		if ( ! doReconfigure.isEmpty() )
		{
			throw new SQLException("ASE Configuration " + StringUtil.toCommaStrQuoted("'", doReconfigure) + " needs to be increased.");
		}
	}

	/**
	 * One sample: read monSysSQLText, check the previous marker, then either send every batch now
	 * (text-only) or read monSysStatement, attach its rows to the stored batches and send only
	 * batches judged complete. A new marker is executed just before records are built, so the next
	 * call can verify it.
	 */
	@Override
	protected WriterQueueContainer getData() throws SQLException, InterruptedException
	{	
		if (_printGetData)
			_logger.info("------------------------------------ "+getName()+"::getData()");

		if (_logger.isDebugEnabled())
			_logger.debug("------------------------------------ "+getName()+"::getData()");
		
		Connection conn = getConnection("master");

		// The header timestamp is taken when the sample starts, not when each row was read.
		WriterQueueContainer.HeaderInfo headerInfo = new WriterQueueContainer.HeaderInfo(new Timestamp(System.currentTimeMillis()), getAseServerName(), getAseHostName());
		WriterQueueContainer container = new WriterQueueContainer(headerInfo);
		
		// Runs only when the option is on and the superclass reports a connection opened since the
		// last sample.
		if ( _clearMonTablesOnConnect && isNewConnection() )
		{
			clearTable(conn, "monSysSQLText");
			clearTable(conn, "monSysStatement");
		}

		
		// Null in statement-details mode; in text-only mode a new manager per call means nothing
		// carries over, so text rows of one batch read in different samples become separate
		// records.
		SpidSqlTextManager localSpidSqlTextManager = null; 
		if ( ! _sampleStatementDetails )
		{
			// New instance
			localSpidSqlTextManager = new SpidSqlTextManager();
		}
		
		//-------------------------------------------
		//-------------------------------------------
		// monSysSQLText
		//-------------------------------------------
		//-------------------------------------------

		String sql = ""
			    +"select \n"
			    +"     SPID \n"
			    +"    ,KPID \n"
			    +"    ,ServerLogin = suser_name(ServerUserID) \n"
			    +"    ,BatchID \n"
			    +"    ,SequenceInBatch \n"
			    +"    ,SQLText \n"
			    +"from master.dbo.monSysSQLText \n"
			    +"";

		// Check if our SQL marker is found
		boolean sqlMarkerWasFound = false;
		int sqlTextRowCount = 0;

		try (Statement stmnt = conn.createStatement())
		{
			// No query timeout: reading the pipe table removes its rows, so a read cancelled part
			// way would lose the rows it had already taken.
			stmnt.setQueryTimeout(0);
			try (ResultSet rs = stmnt.executeQuery(sql))
			{
				while (rs.next())
				{
					sqlTextRowCount++;

					int    SPID            = rs.getInt(1);
					int    KPID            = rs.getInt(2);
					String ServerLogin     = rs.getString(3);
					int    BatchID         = rs.getInt(4);
					int    SequenceInBatch = rs.getInt(5);
					String SQLText         = rs.getString(6);

					// Check if our SQL marker is found
					if (_mdaCheckMarker != null && _mdaCheckMarker._sqlMarker != null)
					{
						// Exact string equality against the whole SQLText of a row, checked before
						// the login filter so the marker is recognised even when its login would
						// be filtered out.
						if (_mdaCheckMarker._sqlMarker.equals(SQLText))
						{
							sqlMarkerWasFound = true;
							_mdaCheckMarker._spid = SPID;
							_mdaCheckMarker._kpid = KPID;
							_mdaCheckMarker._batchId = BatchID;
						}
					}

					// Rejected rows are not stored at all, so their batches can never be sent and
					// later monSysStatement rows for them find no entry.
					if ( ! includeLoginName(ServerLogin) )
						continue;

					if ( ! _sampleStatementDetails )
					{
						// Add SQLText entry
						localSpidSqlTextManager.addSqlText(SPID, KPID, BatchID, SequenceInBatch, SQLText, ServerLogin);
					}
					else
					{
						// Add SQLText entry, kept between samples to be joined with monSysStatement
						_instanceSpidSqlTextManager.addSqlText(SPID, KPID, BatchID, SequenceInBatch, SQLText, ServerLogin);
					}
				}
			} // end: metadata-cursor
		} // end: try
		
		if (_logger.isDebugEnabled())
			_logger.debug("SQL Marker Info[monSysSQLText]: sqlMarkerWasFound=" + sqlMarkerWasFound + ", _mdaCheckMarker=" + _mdaCheckMarker);

		// On the first call no marker exists yet, so no warning is logged. Dropping the marker
		// here also disables the monSysStatement check below, since its ids would be unknown.
		if (_mdaCheckMarker != null && ! sqlMarkerWasFound)
		{
			_logger.warn("When checking for 'SQL Marker[monSysSQLText]' previously sent... it wasn't found in 'monSysSQLText'. Searched for SQL Marker Text '" + _mdaCheckMarker._sqlMarker + "'. Consider to increase ASE Configuration '" + CFGNAME_aseConfig_sql_text_pipe_max_messages + "'.");
			_mdaCheckMarker = null;
		}

		
		//-------------------------------------------
		//-------------------------------------------
		// monSysSQLText (without monSysStatement)
		//-------------------------------------------
		//-------------------------------------------
		
		if ( ! _sampleStatementDetails )
		{
			// Send SqlText entries 
			sendSqlMarker(conn);

			// Text-only mode: every stored batch becomes a record in this same call, with no wait
			// for completion, after the program-name and text filters.
			for (SpidEntry spidEntry : localSpidSqlTextManager._spidMap.values()) // Iterate rows in: master.dbo.monSysSQLText aka: SpidMap / SpidEntry
			{
				for (BatchIdEntry batchEntry : spidEntry._batchIdMap.values()) // Iterate elements in: master.dbo.monSysSQLText aka: BatchIdMap / BatchIdEntry
				{
					// Skip entries NOT to be logged
					if ( ! includeProgramName(conn, batchEntry._spid, batchEntry._kpid) )
						continue;

					// Skip entries NOT to be logged
					String sqlText = batchEntry.getSqlText();
					// includeSqlText also increments the skip counter reported in the statistics.
					if ( ! includeSqlText(conn, sqlText) )
						continue;

					// Add data to container
					AuditRecordSybMda auditRecord = new AuditRecordSybMda();
					// The statement list is null because monSysStatement is not read in this mode.
					auditRecord.setSqlTextEntry(batchEntry._spid, batchEntry._kpid, batchEntry._batchId, batchEntry.getServerLogin(), sqlText, null);
					// Process details come from SybSysProcessesCache, keyed by spid and kpid.
					auditRecord.setSybSysProcessesEntry( SybSysProcessesCache.getInstance().getRecord(conn, batchEntry._spid, batchEntry._kpid));
					container.add(auditRecord);
				}
			}
			
			// Returning here skips the monSysStatement read entirely.
			return container;
		}
		
		
		//-------------------------------------------
		//-------------------------------------------
		// monSysStatement
		//-------------------------------------------
		//-------------------------------------------
		
		sql = AuditRecordSybMda.MonSqlStatementEntry.getSql();
		
		// Check if our SQL marker is found
		boolean statementMarkerWasFound = false;
		int statementRowCount = 0;
		
		try (Statement stmnt = conn.createStatement())
		{
			// No query timeout: reading the pipe table removes its rows, so a read cancelled part
			// way would lose the rows it had already taken.
			stmnt.setQueryTimeout(0);
			try (ResultSet rs = stmnt.executeQuery(sql))
			{
				while (rs.next())
				{
					statementRowCount++;

					// The entry is built straight from the current result-set row;
					// addStatementRecord then attaches it only to a batch that already has text,
					// so statement rows for unknown processes or batches, including those whose
					// login was filtered out, are discarded.
					AuditRecordSybMda.MonSqlStatementEntry row = new AuditRecordSybMda.MonSqlStatementEntry(rs);
					
					// Check if our SQL marker is found
					if (_mdaCheckMarker != null && _mdaCheckMarker._sqlMarker != null)
					{
						// Matched by ids only, using the values recorded when the marker text was
						// found earlier in this call.
						if (_mdaCheckMarker._spid == row.SPID && _mdaCheckMarker._kpid == row.KPID && _mdaCheckMarker._batchId == row.BatchID)
						{
							statementMarkerWasFound = true;
						}
					}
					
					// Add data
					_instanceSpidSqlTextManager.addStatementRecord(row.SPID, row.KPID, row.BatchID, row);
				}
			} // end: metadata-cursor
		} // end: try
		
		
		if (_logger.isDebugEnabled())
			_logger.debug("SQL Marker Info[monSysStatement]: statementMarkerWasFound=" + statementMarkerWasFound + ", _mdaCheckMarker=" + _mdaCheckMarker);

		// Unlike the text check, the marker is kept here; the sendSqlMarker call below replaces
		// its text anyway.
		if (_mdaCheckMarker != null && ! statementMarkerWasFound)
		{
			_logger.warn("When checking for 'SQL Marker[monSysStatement]' previously sent... it wasn't found in 'monSysStatement'. Searched for SQL Marker [SPID, KPID, BatchID] '" + _mdaCheckMarker + "'. Consider to increase ASE Configuration '" + CFGNAME_aseConfig_statement_pipe_max_messages + "'.");
		}

		
		//-------------------------------------------
		//-------------------------------------------
		// Merge: monSysSQLText + monSysStatement
		//-------------------------------------------
		//-------------------------------------------

		// Send a SQL-MARKER
		sendSqlMarker(conn);
		
		// Statement-details mode: each stored batch is either filtered out, sent, or left to wait
		// for a later sample.
		for (SpidEntry spidEntry : _instanceSpidSqlTextManager._spidMap.values())
		{
			for (BatchIdEntry batchEntry : spidEntry._batchIdMap.values())
			{
				// Skip entries NOT to be logged
				if ( ! includeProgramName(conn, batchEntry._spid, batchEntry._kpid) )
				{
					// Filtered batches are marked rather than just skipped, otherwise they would
					// stay in the long-lived manager forever.
					batchEntry.doMarkForRemoval();
					continue;
				}
				
				// Skip entries NOT to be logged
				String sqlText = batchEntry.getSqlText();
				if ( ! includeSqlText(conn, sqlText) )
				{
					batchEntry.doMarkForRemoval();
					continue;
				}
				
				
				
				// If we should send the content
				boolean doSend = false;
				
				// A later batch exists for this spid, so this batch is complete
				if (batchEntry._batchId < spidEntry._maxBatchId)
					doSend = true;
				
				// OK to send
				if ( ! doSend && batchEntry.isOkToSend() )
					doSend = true;
				
				// Spid no longer exists
				if (SybSysProcessesCache.getInstance().exists(conn, batchEntry._spid, batchEntry._kpid) == false)
					doSend = true;

				// Example: spid 12 with text for batches 5 and 6 has _maxBatchId 6, so batch 5 is
				// sent now; batch 6 waits until a statement row with SsqlId != 0 or
				// StatementNumber 0 arrives, a later batch appears, or the process is no longer in
				// SybSysProcessesCache.
				if (doSend)
				{
					// Add data to container
					AuditRecordSybMda auditRecord = new AuditRecordSybMda();
					auditRecord.setSqlTextEntry(batchEntry._spid, batchEntry._kpid, batchEntry._batchId, batchEntry.getServerLogin(), sqlText, batchEntry.getStatementRecords());
					auditRecord.setSybSysProcessesEntry( SybSysProcessesCache.getInstance().getRecord(conn, batchEntry._spid, batchEntry._kpid));
					container.add(auditRecord);
					
					// Marking instead of removing keeps the map unchanged while its values() views
					// are being iterated.
					batchEntry.doMarkForRemoval();
				}
			}
		}
		
		// Removal happens after the loop, so a dynamic-SQL execute batch handled in this loop can
		// still find its prepare batch through getSqlText even if that prepare was sent earlier in
		// the same loop.
		_instanceSpidSqlTextManager.removeMarkedForRemoval(); // remove SpidEntry/BatchIdEntry that are marked for removal

		
		return container;
	}

	/**
	 * Executes a batch whose text embeds the current time, so markers differ from call to call at
	 * millisecond resolution, and remembers that text for the next getData call. The
	 * MdaCheckMarker object is reused and only its text is replaced; on failure the marker is
	 * cleared so the next sample performs no marker checks.
	 */
	private void sendSqlMarker(Connection conn)
	{
		boolean isEnabled = true;
		if (!isEnabled)
			return;
		
		// SEND: /*SQL-Marker:monSysSQLText: #*/
		String sqlMarker = "/*SQL-Marker:monSysSQLText: " + (new Timestamp(System.currentTimeMillis())) + "*/ declare @dummy int";
		try
		{
			try (Statement stmnt = conn.createStatement())
			{
				stmnt.executeUpdate(sqlMarker);

				if (_mdaCheckMarker == null)
					_mdaCheckMarker = new MdaCheckMarker();

				_mdaCheckMarker._sqlMarker  = sqlMarker;
			}
		}
		catch (SQLException ex)
		{
			// The failure is logged and swallowed, so a marker problem never fails the sample.
			_logger.warn("Problems executing 'MDA Check Marker' using SQL '" + sqlMarker + "'. Caught: " + AseUtils.sqlExceptionOrWarningAllToString(ex));

			_mdaCheckMarker = null;
		}
	}

	/**
	 * should we log this SQLText, evaluated against the REGEX for: skip, keep<br>
	 * 
	 * @param sqlText
	 * @return false if the text should be skipped
	 */
	private boolean includeSqlText(Connection conn, String sqlText)
	{
		if (_skipSqlTextPattern != null)
		{
			if (_skipSqlTextPattern.matcher(sqlText).matches())
			{
				_totalSqlTextSkipCount++;
				return false;
			}
		}
		if (_keepSqlTextPattern != null)
		{
			if ( ! _keepSqlTextPattern.matcher(sqlText).matches())
			{
				_totalSqlTextSkipCount++;
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Runs select count(*) on the table and logs that count with the elapsed time; a SQLException
	 * is logged and not rethrown, so the sample continues.
	 */
	private void clearTable(Connection conn, String tabName)
	{
		String sql = "select count(*) from master.dbo." + tabName;

		_logger.info("BEGIN: Discarding everything in the transient '" + tabName + "' table in the first sample.");
		long startTime = System.currentTimeMillis();

		try (Statement stmnt = conn.createStatement())
		{
			try (ResultSet rs = stmnt.executeQuery(sql))
			{
				int discardCount = 0;
				while(rs.next())
					discardCount = rs.getInt(1);
				
				_logger.info("END:   Discarding everything in the transient '" + tabName + "' table in the first sample. discardCount=" + discardCount + ", this took " + TimeUtils.msToTimeStr(System.currentTimeMillis() - startTime) + ".");
			}
		}
		catch (SQLException ex)
		{
			_logger.error("END:   Discarding everything in the transient '" + tabName + "' table in the first sample FAILED. Caught: Error=" + ex.getErrorCode() + ", Msg='" + ex.getMessage().trim() + "'");
		}
		
	}
	
	/**
	 * Appends the total skip count and its change since the previous call to the superclass
	 * message. Example: total 120 with last 100 gives ", TotalSqlTextSkipCount=120 (20)", and last
	 * becomes 120.
	 */
	@Override
	protected String getStatisticsMessageAndReset()
	{
		boolean printSpidSqlTextManagerInfo = getConfig().getBooleanProperty(PROPKEY_statistics_printSpidSqlTextManagerInfo, DEFAULT_statistics_printSpidSqlTextManagerInfo);
		if (printSpidSqlTextManagerInfo)
		{
			if (_instanceSpidSqlTextManager != null)
				_logger.info("STATISTICS[" + getName() + "]: DEBUG: printSpidSqlTextManagerInfo: " + _instanceSpidSqlTextManager.toString());
		}
		
		
		
		
		// Save "some" counters
		long tmpTotalSqlTextSkipCount  = _totalSqlTextSkipCount;

		// DIFF
		long diffTotalSqlTextSkipCount  = tmpTotalSqlTextSkipCount  - _lastSqlTextSkipCount;

		// set last
		_lastSqlTextSkipCount  = tmpTotalSqlTextSkipCount;

		String superMsg = super.getStatisticsMessageAndReset();
		
		// build this message "layer"
		String thisMsg = ""
				+ ", TotalSqlTextSkipCount=" + tmpTotalSqlTextSkipCount + " (" + diffTotalSqlTextSkipCount + ")";

		return superMsg + thisMsg;
	}
	
	/**
	 * Helper class to contain all entries read from <code>master.dbo.monSysSQLText</code>
	 */
	private static class SpidSqlTextManager
	{
		/** Map<[SPID, KPID], SpidEntry> contains all sqlText entries from <code>master.dbo.monSysSQLText</code>; a spid number reused by a new process gets an entry of its own */
		private HashMap<List<Integer>, SpidEntry> _spidMap = new HashMap<>();

		/** Get information for the spid, lookup the appropriate Map for BatchId access(or create it if not created earlier) */
		private SpidEntry getSpidEntry(int spid, int kpid)
		{
			// List.of keys compare by value, so a freshly built List.of(spid, kpid) finds the
			// entry stored under an earlier equal list.
			SpidEntry spidEntry = _spidMap.get(List.of(spid, kpid));
			if (spidEntry == null)
			{
				spidEntry = new SpidEntry(spid, kpid);
				_spidMap.put(List.of(spid, kpid), spidEntry);
			}
			return spidEntry;
		}
		
		/** Remove all BatchIdEntry marked for removal, then all SpidEntry with an empty _batchIdMap */
		public void removeMarkedForRemoval()
		{
			// Iterate Map<SpidEntry, Map<BatchId, BatchIdEntry>>
			for (SpidEntry spidEntry : _spidMap.values())
			{
				// removeIf on the values() view removes the entries from the underlying map
				// itself.
				spidEntry._batchIdMap.values().removeIf(batchEntry -> batchEntry.isMarkedForRemoval());
			} // end: SpidEntry
			
			// Runs after batch removal, so a process whose batches were all sent or filtered
			// disappears from the manager.
			_spidMap.values().removeIf( entry -> entry._batchIdMap.isEmpty() );
		}

		/**
		 * Attaches a statement row only to text already stored for the same spid, kpid and batch,
		 * and never creates entries; returns the batch it was added to, or null when the row is
		 * null or no matching text exists.
		 */
		public BatchIdEntry addStatementRecord(int spid, int kpid, int batchID, AuditRecordSybMda.MonSqlStatementEntry mdaStatement)
		{
			if (mdaStatement == null)
				return null;
			
			SpidEntry spidEntry = _spidMap.get(List.of(spid, kpid));

			// Lookup the entry, if ***not*** found: ABORT-THIS
			if (spidEntry != null)
			{
				// Unlike getBatchIdEntry, this lookup never creates a batch and never resets the
				// process entry.
				BatchIdEntry batchEntry = spidEntry.getBatchIdEntryLazy(spid, kpid, batchID);

				if (batchEntry != null)
				{
					batchEntry.addStatementRecord(mdaStatement);
					return batchEntry;
				}
			}
			return null;
		}
		
		/** Add the sqlText into the _spidMap */
		public void addSqlText(int spid, int kpid, int batchId, int sequenceNum, String sqlText, String serverLogin)
		{
			// Creates the process entry on first sight of a spid/kpid pair; the batch entry is
			// created inside SpidEntry.
			getSpidEntry(spid, kpid).addSqlText(spid, kpid, batchId, sequenceNum, sqlText, serverLogin);
		}
		
		/**
		 * Produces one brace group per process with its max batch id and batch count; used only by
		 * the optional statistics log line.
		 */
		@Override
		public String toString() 
		{
			String str = "";
			String comma = "";

			for (SpidEntry spidEntry : _spidMap.values())
			{
				str += comma + "{spid=" + spidEntry._spid + ", kpid=" + spidEntry._kpid + ", maxBatchId=" + spidEntry._maxBatchId + ", batchIdMap.size()=" + spidEntry._batchIdMap.size() + "}";
				comma = ", ";
			}
			
			return "SpidSqlTextManager: spidMap.size()=" + _spidMap.size() + ", spidMap=" + str; 
		}
	} // end: class: SpidSqlTextManager
	
	
	/** Contains all sqlText entries "per spid" (for joining with monSysStatement) */
	private static class SpidEntry
	{
		private int _spid;
		private int _kpid;
		/**
		 * The highest BatchID seen for this process; getData treats any lower batch as finished
		 * because a later one has started.
		 */
		private int _maxBatchId;
		private HashMap<Integer, BatchIdEntry> _batchIdMap = new HashMap<>(); // contains ALL entries read from monSysSQLText for a SPID

		public SpidEntry(int spid, int kpid)
		{
			_spid = spid;
			_kpid = kpid;

			// Note:  each process (spid and kpid) has its own SpidEntry, see SpidSqlTextManager
		}

		/**
		 * Returns null when the kpid differs from this entry's or when no text was stored for the
		 * batch.
		 */
		public BatchIdEntry getBatchIdEntryLazy(int spid, int kpid, int batchId)
		{
			if (kpid != _kpid)
				return null;

			return _batchIdMap.get(batchId);
		}
		
		/**
		 * Creates the batch entry on demand and raises _maxBatchId; when a different kpid is
		 * passed, all batches are discarded and the maximum restarts at 0 before the new batch is
		 * added.
		 */
		private BatchIdEntry getBatchIdEntry(int spid, int kpid, int batchId)
		{
			// If KPID does NOT match, then CLEAR the structure
			if (kpid != _kpid)
			{
				_batchIdMap.clear();
				_kpid = kpid;
				_maxBatchId = 0;
			}

			// Get the Batch Entries
			_maxBatchId = Math.max(batchId, _maxBatchId);
			BatchIdEntry batchIdEntry = _batchIdMap.get(batchId);
			if (batchIdEntry == null)
			{
				batchIdEntry = new BatchIdEntry(this, spid, kpid, batchId);
				_batchIdMap.put(batchId, batchIdEntry);
			}
			
			return batchIdEntry;
		}
		
		public void addSqlText(int spid, int kpid, int batchId, int sequenceNum, String sqlText, String serverLogin)
		{
			getBatchIdEntry(spid, kpid, batchId).addSqlText(sequenceNum, sqlText, serverLogin);
		}
	} // end: class: SpidEntry
	
	
	/** Contains all sqlText entries "per batchId" (for joining with monSysStatement) */
	private static class BatchIdEntry
	{
		/**
		 * Lets getSqlText search the sibling batches of the same process for a matching
		 * dynamic-SQL prepare.
		 */
		private SpidEntry _parent;
		private int _spid;
		private int _kpid;
		private int _batchId;
		private boolean _markedForRemoval = false; 
		private boolean _isOkToSend = false; // 'true' when a statement record with SsqlId != 0 or StatementNumber == 0 has been added
		private String  _dynamicSqlName;         // the 'DYNAMIC_SQL ...' text, if this is a DYNAMIC_SQL
		private String  _dynamicSqlText;         // the SQL text of a DYNAMIC_SQL prepare
		/**
		 * Set once a row starting with "create proc " (any case) arrives in a batch that already
		 * has a DYNAMIC_SQL name.
		 */
		private boolean _isDynamicSqlPrepare = false;
		/**
		 * All non-null text rows appended in the order the result set returned them, with no
		 * separator; SequenceInBatch is not used to reorder them.
		 */
		private StringBuilder _sqlText = new StringBuilder();
		/**
		 * The login of the last non-null row added wins.
		 */
		private String _srvLogin = "";
		
		/**
		 * Stays null until a statement row arrives; getStatementRecords then returns null, as in
		 * text-only mode.
		 */
		private List<AuditRecordSybMda.MonSqlStatementEntry> _mdaStatements;
		
		public BatchIdEntry(SpidEntry spidEntry, int spid, int kpid, int batchId)
		{
			_parent           = spidEntry;
			_spid             = spid;
			_kpid             = kpid;
			_batchId          = batchId;
		}

		public boolean isOkToSend()
		{
			return _isOkToSend;
		}
		
		public void doMarkForRemoval()
		{
			_markedForRemoval = true;
		}
		
		public boolean isMarkedForRemoval()
		{
			return _markedForRemoval;
		}

		public void addStatementRecord(AuditRecordSybMda.MonSqlStatementEntry mdaStatement)
		{
			if (_mdaStatements == null)
				_mdaStatements = new ArrayList<>();

			_mdaStatements.add(mdaStatement);
			
			// okay to send if SsqlId != 0
			if (mdaStatement.SsqlId != 0)
				_isOkToSend = true;

			// okay to send if StatementNumber == 0
			if (mdaStatement.StatementNumber == 0)
				_isOkToSend = true;
		}
		public List<AuditRecordSybMda.MonSqlStatementEntry> getStatementRecords()
		{
			return _mdaStatements;
		}
		
		public boolean isDynamicSql()
		{
			return _dynamicSqlName != null;
		}
		
		
		/**
		 * Example: row 1 starting "DYNAMIC_SQL " sets the name, row 2 "create proc P as select 1"
		 * marks the batch as a prepare and stores "select 1", and a row 3 "from t" is appended to
		 * give "select 1from t". A null row is ignored completely and does not update the login.
		 */
		public void addSqlText(int SequenceInBatch, String SQLText, String ServerLogin)
		{
			if (SQLText == null)
				return;
			
			if (SQLText.startsWith("DYNAMIC_SQL "))
				_dynamicSqlName = SQLText;
			
			if (_dynamicSqlName != null)
			{
				// Check for 'create proc 1155173304_3'
				if (StringUtils.startsWithIgnoreCase(SQLText, "create proc "))
				{
					_isDynamicSqlPrepare = true;
					
					// Case-insensitive search for the first " as "; when absent, _dynamicSqlText
					// stays null and getSqlText falls back to the prepare batch's full text.
					int startPos = StringUtils.indexOfIgnoreCase(SQLText, " as ");
					if (startPos != -1)
					{
						startPos += " as ".length();
						_dynamicSqlText = SQLText.substring(startPos);
					}
				}
			}
			
			// Continuation text of a DYNAMIC_SQL prepare
			if (_isDynamicSqlPrepare && SequenceInBatch > 1 && ! StringUtils.startsWithIgnoreCase(SQLText, "create proc "))
			{
				// Rows after the first that are not themselves a create proc row extend the
				// prepared text, so a prepare split over several rows is rebuilt.
				if (_dynamicSqlText == null)
					_dynamicSqlText = SQLText;
				else
					_dynamicSqlText += SQLText;
			}
			
			_sqlText.append(SQLText);
			_srvLogin = ServerLogin;
		}
		
		public String getSqlText()
		{
			// If this appears to be a 'DYNAMIC SQL' entry, find the prepare entry for the same name in this spid
			if (_dynamicSqlName != null && ! _isDynamicSqlPrepare)
			{
				for (BatchIdEntry be : _parent._batchIdMap.values())
				{
					if ( be._isDynamicSqlPrepare )
					{
						if (_dynamicSqlName.equals( be._dynamicSqlName ) )
						{
							if (be._dynamicSqlText != null)
								return "/* DYNAMIC-SQL: */ " + be._dynamicSqlText;
							else
								return "/* DYNAMIC-SQL: */ " + be._sqlText.toString();
						}
					}
				}
			}
			return _sqlText.toString();
		}
		/**
		 * Returns an empty string when no non-null text row was added.
		 */
		public String getServerLogin()
		{
			return _srvLogin;
		}
	} // end: class: BatchIdEntry
}
