/*
 * Polls the server's monSysSQLText pipe table, rebuilds whole SQL batches from its rows and
 * returns each batch it keeps as an AuditRecordSybMda inside a WriterQueueContainer. init reads
 * the settings and compiles the regex filters. onConnect then checks five server configuration run
 * values, and it throws an SQLException when any of them is below its configured minimum. On each
 * call, getData reads every row, groups the rows by (spid, kpid) and batch id, and checks for the
 * marker batch sent by the previous call and sends a new one. It then applies the program-name and
 * SQL-text filters and attaches cached process details. Apart from its settings, this class keeps
 * only the marker object and the skip counter from one getData call to the next.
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

public class SybMdaCollector
extends SybAbstractCollector
{
	private static Logger _logger          = LogManager.getLogger();

	/**
	 * Optional regex that rejects a batch when its whole text matches it. A null value turns this
	 * filter off.
	 */
	public static final String PROPKEY_skipSqlTextRegex                   = "SybMdaCollector.skip.sqlText.regex";
	public static final String DEFAULT_skipSqlTextRegex                   = null;

	/**
	 * Optional regex that a batch's whole text must match to be kept. A null value turns this
	 * filter off.
	 */
	public static final String PROPKEY_keepSqlTextRegex                   = "SybMdaCollector.keep.sqlText.regex";
	public static final String DEFAULT_keepSqlTextRegex                   = null;

	/**
	 * Passed to setSleepTimeSec during init.
	 */
	public static final String PROPKEY_sleepTimeInSeconds                 = "SybMdaCollector.sleepTime.seconds";
	public static final int    DEFAULT_sleepTimeInSeconds                 = 1;

	/**
	 * Checked together with isNewConnection() at the start of getData.
	 */
	public static final String PROPKEY_clearMonTablesOnConnect            = "SybMdaCollector.clearMonTablesOnConnect";
	public static final boolean DEFAULT_clearMonTablesOnConnect           = false;
	
	/**
	 * When true, each getData call writes its banner line at info level instead of only at debug
	 * level.
	 */
	public static final String PROPKEY_printGetData                       = "SybMdaCollector.print.getData";
	public static final boolean DEFAULT_printGetData                      = false;

	private boolean _clearMonTablesOnConnect = false;
	private boolean _printGetData            = false;

	private String            _skipSqlTextRegex   = DEFAULT_skipSqlTextRegex;
	private String            _keepSqlTextRegex   = DEFAULT_keepSqlTextRegex;
	/**
	 * Both patterns stay null until init finds a configured regex, and a null pattern disables its
	 * filter in includeSqlText.
	 */
	private Pattern           _skipSqlTextPattern = _skipSqlTextRegex   == null ? null : Pattern.compile(_skipSqlTextRegex  );
	private Pattern           _keepSqlTextPattern = _keepSqlTextRegex   == null ? null : Pattern.compile(_keepSqlTextRegex  );
	/**
	 * Incremented once for each batch that either filter rejects. This class never resets it.
	 */
	private long              _sqlTextSkipCount   = 0;
	
	
	/**
	 * Holds the marker text sent at the end of a sample. The spid, kpid and batch id are filled in
	 * when the next read finds a row equal to that text, and they appear only through toString in
	 * the debug log.
	 */
	private static class MdaCheckMarker
	{
		String _sqlMarker;
		int    _spid;
		int    _kpid;
		int    _batchId;
		
		@Override
		public String toString()
		{
			return super.toString()
				+ " -- spid=" + _spid 
				+ ", kpid=" + _kpid 
				+ ", batchId=" + _batchId 
				+ ", sqlMarker='" + _sqlMarker + "'."
				;
		}
	}
	/**
	 * Null when the next read has no marker to look for: before the first send, or after a send
	 * has failed.
	 */
	private MdaCheckMarker _mdaCheckMarker;


	/**
	 * Config values are read after super.init. A regex that does not compile makes Pattern.compile
	 * throw PatternSyntaxException, which stops init before the flags and the sleep time are set.
	 */
	@Override
	public void init(Configuration config)
	{
		super.init(config);

		_skipSqlTextRegex   = config.getProperty(PROPKEY_skipSqlTextRegex, DEFAULT_skipSqlTextRegex);
		_keepSqlTextRegex   = config.getProperty(PROPKEY_keepSqlTextRegex, DEFAULT_keepSqlTextRegex);
		_skipSqlTextPattern = _skipSqlTextRegex == null ? null : Pattern.compile(_skipSqlTextRegex);
		_keepSqlTextPattern = _keepSqlTextRegex == null ? null : Pattern.compile(_keepSqlTextRegex);
		
		_clearMonTablesOnConnect = getConfig().getBooleanProperty(PROPKEY_clearMonTablesOnConnect, DEFAULT_clearMonTablesOnConnect);
		_printGetData            = getConfig().getBooleanProperty(PROPKEY_printGetData           , DEFAULT_printGetData);

		setSleepTimeSec( getConfig().getIntProperty(PROPKEY_sleepTimeInSeconds, DEFAULT_sleepTimeInSeconds) );
		
		printConfig();
	}

	/**
	 * Each property key is padded to 40 characters so that the values line up in the log, and the
	 * base class settings follow.
	 */
	@Override
	public void printConfig()
	{
		int len = 40;
		_logger.info("Configuration for '"+getName()+"', with full class name '"+this.getClass().getName()+"'.");
		_logger.info("                   " + StringUtil.left(PROPKEY_skipSqlTextRegex          , len) + " = " + _skipSqlTextRegex);
		_logger.info("                   " + StringUtil.left(PROPKEY_keepSqlTextRegex          , len) + " = " + _keepSqlTextRegex);
		_logger.info("                   " + StringUtil.left(PROPKEY_sleepTimeInSeconds        , len) + " = " + getSleepTimeSec());
		_logger.info("                   " + StringUtil.left(PROPKEY_clearMonTablesOnConnect   , len) + " = " + _clearMonTablesOnConnect);
		_logger.info("                   " + StringUtil.left(PROPKEY_printGetData              , len) + " = " + _printGetData);
		printBaseConfig(len);
	}

	/**
	 * Any SQLException thrown by the check, including the one for settings that are too low,
	 * propagates out of onConnect.
	 */
	@Override
	public void onConnect(Connection conn)
	throws SQLException
	{
		checkAseMonitoringConfig(conn);
	}

	/**
	 * Each setting is a triple: the server configuration name looked up by AseUtils, the property
	 * key for the local minimum, and the default minimum.
	 */
	public static final String  CFGNAME_aseConfig_enable_monitoring                 = "enable monitoring";
	public static final String  PROPKEY_aseConfig_enable_monitoring                 = "SybMdaCollector.ase.config.enable_monitoring";
	public static final int     DEFAULT_aseConfig_enable_monitoring                 = 1;
	
	public static final String  CFGNAME_aseConfig_sql_text_pipe_active              = "sql text pipe active";
	public static final String  PROPKEY_aseConfig_sql_text_pipe_active              = "SybMdaCollector.ase.config.sql_text_pipe_active";
	public static final int     DEFAULT_aseConfig_sql_text_pipe_active              = 1;
	
	public static final String  CFGNAME_aseConfig_sql_text_pipe_max_messages        = "sql text pipe max messages";
	public static final String  PROPKEY_aseConfig_sql_text_pipe_max_messages        = "SybMdaCollector.ase.config.sql_text_pipe_max_messages";
	public static final int     DEFAULT_aseConfig_sql_text_pipe_max_messages        = 1000;
	
	public static final String  CFGNAME_aseConfig_statement_pipe_active             = "statement pipe active";
	public static final String  PROPKEY_aseConfig_statement_pipe_active             = "SybMdaCollector.ase.config.statement_pipe_active";
	public static final int     DEFAULT_aseConfig_statement_pipe_active             = 1;
	
	public static final String  CFGNAME_aseConfig_statement_pipe_max_messages       = "statement pipe max messages";
	public static final String  PROPKEY_aseConfig_statement_pipe_max_messages       = "SybMdaCollector.ase.config.statement_pipe_max_messages";
	public static final int     DEFAULT_aseConfig_statement_pipe_max_messages       = 10000;
	
	/**
	 * Compares the run value of each of the five settings with its minimum. Example: with 'sql
	 * text pipe max messages' running at 500 and the default minimum of 1000, that name is added
	 * to the list, a warning is logged, and the method ends by throwing.
	 */
	private void checkAseMonitoringConfig(Connection conn)
	throws SQLException
	{
		// Get Configuration values
		int cfg_enableMonitoring         = getConfig().getIntProperty(PROPKEY_aseConfig_enable_monitoring        , DEFAULT_aseConfig_enable_monitoring);
		int cfg_sqlTextPipeActive        = getConfig().getIntProperty(PROPKEY_aseConfig_sql_text_pipe_active     , DEFAULT_aseConfig_sql_text_pipe_active);
		int cfg_sqlTextPipeMaxMessages   = getConfig().getIntProperty(PROPKEY_aseConfig_sql_text_pipe_max_messages, DEFAULT_aseConfig_sql_text_pipe_max_messages);
		int cfg_statementPipeActive      = getConfig().getIntProperty(PROPKEY_aseConfig_statement_pipe_active    , DEFAULT_aseConfig_statement_pipe_active);
		int cfg_statementPipeMaxMessages = getConfig().getIntProperty(PROPKEY_aseConfig_statement_pipe_max_messages, DEFAULT_aseConfig_statement_pipe_max_messages);

		// Get current values
		int ase_enableMonitoring         = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_enable_monitoring);
		int ase_sqlTextPipeActive        = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_sql_text_pipe_active);
		int ase_sqlTextPipeMaxMessages   = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_sql_text_pipe_max_messages);
		int ase_statementPipeActive      = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_statement_pipe_active);
		int ase_statementPipeMaxMessages = AseUtils.getAseConfigRunValue(conn, CFGNAME_aseConfig_statement_pipe_max_messages);

		// Collects the names of the settings whose run value is below the minimum, for the final
		// exception message.
		List<String> doReconfigure = new ArrayList<>();

		// print WARNING messages if needed
		if (ase_enableMonitoring < cfg_enableMonitoring)
		{
			doReconfigure.add(CFGNAME_aseConfig_enable_monitoring);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_enable_monitoring + "' is lower (currently=" + ase_enableMonitoring + ") " + "than the suggested value '" + cfg_enableMonitoring + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_enable_monitoring + "', " + cfg_enableMonitoring );
		}
		// The test is strictly less-than, so a run value equal to or above the minimum passes. The
		// method only ever asks for an increase.
		if (ase_sqlTextPipeActive        < cfg_sqlTextPipeActive)
		{
			doReconfigure.add(CFGNAME_aseConfig_sql_text_pipe_active);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_sql_text_pipe_active + "' is lower (currently=" + ase_sqlTextPipeActive + ") " + "than the suggested value '" + cfg_sqlTextPipeActive + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_sql_text_pipe_active + "', " + cfg_sqlTextPipeActive );
		}
		if (ase_sqlTextPipeMaxMessages   < cfg_sqlTextPipeMaxMessages)
		{
			doReconfigure.add(CFGNAME_aseConfig_sql_text_pipe_max_messages);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_sql_text_pipe_max_messages + "' is lower (currently=" + ase_sqlTextPipeMaxMessages + ") " + "than the suggested value '" + cfg_sqlTextPipeMaxMessages + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_sql_text_pipe_max_messages + "', " + cfg_sqlTextPipeMaxMessages );
		}
		if (ase_statementPipeActive      < cfg_statementPipeActive)
		{
			doReconfigure.add(CFGNAME_aseConfig_statement_pipe_active);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_statement_pipe_active + "' is lower (currently=" + ase_statementPipeActive + ") " + "than the suggested value '" + cfg_statementPipeActive + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_statement_pipe_active + "', " + cfg_statementPipeActive );
		}
		if (ase_statementPipeMaxMessages < cfg_statementPipeMaxMessages)
		{
			doReconfigure.add(CFGNAME_aseConfig_statement_pipe_max_messages);
			_logger.warn("The ASE Configuration '" + CFGNAME_aseConfig_statement_pipe_max_messages + "' is lower (currently=" + ase_statementPipeMaxMessages + ") " + "than the suggested value '" + cfg_statementPipeMaxMessages + "'. "
					+ "Please Execeute: sp_configure '" + CFGNAME_aseConfig_statement_pipe_max_messages + "', " + cfg_statementPipeMaxMessages );
		}

		// print a SUMMARY of the current run values
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_enable_monitoring                 , 30, "'") + " RunValue is set to: " + ase_enableMonitoring         );
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_sql_text_pipe_active              , 30, "'") + " RunValue is set to: " + ase_sqlTextPipeActive        );
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_sql_text_pipe_max_messages        , 30, "'") + " RunValue is set to: " + ase_sqlTextPipeMaxMessages   );
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_statement_pipe_active             , 30, "'") + " RunValue is set to: " + ase_statementPipeActive      );
		_logger.info("ASE Configuration " + StringUtil.left(CFGNAME_aseConfig_statement_pipe_max_messages       , 30, "'") + " RunValue is set to: " + ase_statementPipeMaxMessages );

		// THROW an error to tell the "reader" to do something...
		if ( ! doReconfigure.isEmpty() )
		{
			// The summary above is logged before this throw, so every run value reaches the log
			// even when the check fails. The message quotes each setting that is too low,
			// separated by commas.
			throw new SQLException("ASE Configuration " + StringUtil.toCommaStrQuoted("'", doReconfigure) + " needs to be increased.");
		}
	}


	/**
	 * Builds one container per call. It can be empty when the pipe held no rows or when every
	 * batch was filtered out.
	 */
	@Override
	protected WriterQueueContainer getData()
	throws SQLException, InterruptedException
	{
		if (_printGetData)
			_logger.info( "------------------------------------ " + getName() + "::getData()" );
		
		if (_logger.isDebugEnabled())
			_logger.debug( "------------------------------------ " + getName() + "::getData()" );

		Connection conn = getConnection("master");
		
		// Create the Empty Container, which will be returned at the end
		WriterQueueContainer.HeaderInfo headerInfo = new WriterQueueContainer.HeaderInfo(new Timestamp(System.currentTimeMillis()), getAseServerName(), getAseHostName());
		WriterQueueContainer container = new WriterQueueContainer(headerInfo);

		// On a new connection, optionally discard the previous content in monSysSQLText
		if (_clearMonTablesOnConnect && isNewConnection())
			clearTable(conn, "monSysSQLText");
		
		// Loop all rows and aggregate in memory (then send all rows' in one "bulk" package)
		SpidSqlTextManager spidSqlTextManager = new SpidSqlTextManager();
		
		// There is no where clause, so every row the pipe holds is read. One batch can come back
		// as several rows that differ only in SequenceInBatch, and suser_name turns the user id
		// into a login name.
		String sql = 
			"select SPID, KPID, ServerLogin = suser_name(ServerUserID), BatchID, SequenceInBatch, SQLText \n" + 
			"from master.dbo.monSysSQLText \n" +
			"";
		
		boolean sqlMarkerWasFound = false;

		//-------------------------------------------
		int rowCount = 0;
		try ( Statement stmnt = conn.createStatement() )
		{
			// No query timeout: reading the pipe table removes its rows, so a read cancelled part
			// way would lose the rows it had already taken.
			stmnt.setQueryTimeout(0);
			try ( ResultSet rs = stmnt.executeQuery(sql) )
			{
				// Each row carries one piece of a batch's text.
				while (rs.next()) // rows in monSysSQLText
				{
					rowCount++;

					int             SPID             = rs.getInt       ( 1);
					int             KPID             = rs.getInt       ( 2);
					String          ServerLogin      = rs.getString    ( 3);
					int             BatchID          = rs.getInt       ( 4);
					int             SequenceInBatch  = rs.getInt       ( 5);
					String          SQLText          = rs.getString    ( 6);
					
					
					// Check if we got the "SQL Marker" previously sent
					if (_mdaCheckMarker != null)
					{
						// Compares the whole text of a single row exactly. The marker row is not
						// skipped here; it goes on to the same login filter and stash as any other
						// row.
						if (_mdaCheckMarker._sqlMarker != null && _mdaCheckMarker._sqlMarker.equals(SQLText))
						{
							// When a marker is found, the loop records the process and batch it
							// arrived in, for the debug line below.
							sqlMarkerWasFound = true;
							_mdaCheckMarker._spid    = SPID;
							_mdaCheckMarker._kpid    = KPID;
							_mdaCheckMarker._batchId = BatchID;
						}
					}

					// Check if we should INCLUDE this loginName
					if ( ! includeLoginName(ServerLogin) )
						continue;
					
					// Add it to "stash"
					spidSqlTextManager.addSqlText(SPID, KPID, BatchID, SequenceInBatch, SQLText, ServerLogin);
				}
			} // end: row loop
		} // end: statement

		if (_logger.isDebugEnabled())
		{
			_logger.debug("SQL Marker Info: sqlMarkerWasFound=" + sqlMarkerWasFound + ", _mdaCheckMarker=" + _mdaCheckMarker);
		}
		
		// If the "SQL Marker" sent in the previous sample was not seen, messages may have been lost from the pipe
		if (_mdaCheckMarker != null && sqlMarkerWasFound == false)
		{
			// The missing marker is logged as a warning and the expectation is dropped. A new
			// marker is still sent below.
			_logger.warn("When checking for 'SQL Marker' previously sent... it wasn't font in 'monSysSQLText'. Searched for SQL Marker Text '" + _mdaCheckMarker._sqlMarker + "'. "
					+ "Consider to increase ASE Configuration '" + CFGNAME_aseConfig_sql_text_pipe_max_messages + "'.");

			// Resetting to null makes the send below create a fresh MdaCheckMarker, without the
			// old spid, kpid and batch id.
			_mdaCheckMarker = null;
		}
		
		// Send a "marker", which will be checked for in the next sample
		boolean sendMarker = true;
		if (sendMarker)
		{
			// The batch is only a comment. The timestamp makes its text differ between samples
			// taken at different milliseconds, so an old marker still in the pipe is not mistaken
			// for the new one.
			String sqlMarker = "/*SQL-Marker:monSysSQLText: " + new Timestamp(System.currentTimeMillis()) + "*/";
			try
			{
				try (Statement markerStmnt = conn.createStatement())
				{
					// The marker is sent on the same connection that reads the pipe, so the next
					// sample can look for it among the rows it reads.
					markerStmnt.executeUpdate(sqlMarker);
					if (_mdaCheckMarker == null)
						_mdaCheckMarker = new MdaCheckMarker();
					_mdaCheckMarker._sqlMarker = sqlMarker;
				}
			}
			catch(SQLException ex)
			{
				// A failed send is logged, not thrown, and the next sample then skips the marker
				// check.
				_logger.warn("Problems executing 'MDA Check Marker' using SQL '" + sqlMarker + "'. Caught: " + AseUtils.sqlExceptionOrWarningAllToString(ex));
				_mdaCheckMarker = null;
			}
		}

		// Loop all SQlText entries, and check if we should include or not 
		for (SpidEntry spidEntry : spidSqlTextManager._spidMap.values())
		{
			// Both maps are HashMaps, so records are added in no particular order of spid or batch
			// id.
			for (BatchIdEntry batchEntry : spidEntry._batchIdMap.values())
			{
				// Check if we should INCLUDE this <<program name>>
				if ( !includeProgramName(conn, batchEntry._spid, batchEntry._kpid) )
					continue;
				
				// For the execute batch of dynamic SQL, this can return the text of the matching
				// prepare batch, and the SQL-text filters then run on that returned text.
				String sqlText = batchEntry.getSqlText();

				// Check if we should include or discard this entry
				if ( !includeSqlText(conn, sqlText) )
					continue;
				
				AuditRecordSybMda auditRecord = new AuditRecordSybMda();
				auditRecord.setSqlTextEntry(batchEntry._spid, batchEntry._kpid, batchEntry._batchId, batchEntry.getServerLogin(), sqlText, null);
				
				// Process details come from a shared cache keyed by spid and kpid, which uses the
				// same connection.
				auditRecord.setSybSysProcessesEntry( SybSysProcessesCache.getInstance().getRecord(conn, batchEntry._spid, batchEntry._kpid) );
				
				container.add(auditRecord);
			}
		}
		
		return container;
	}

	/**
	 * Check if we should INCLUDE this SQL Text to be stored, using the skip and keep regex filters
	 * 
	 * @param conn      the connection
	 * @param sqlText   the SQL Text
	 * 
	 * @return true   = Yes, include the SQL text<br>
	 *         false  = No, this SQL text should <b>not</b> be included in the result<br>
	 */
	private boolean includeSqlText(Connection conn, String sqlText)
	{
		// exclude by sqlTextSkip filter
		if ( _skipSqlTextPattern != null )
		{
			// matches() needs the whole text to match. Example: the skip regex "select 1" rejects
			// exactly "select 1" but not "select 1 from t", while ".*sp_who.*" rejects any text
			// that contains sp_who.
			if ( _skipSqlTextPattern.matcher(sqlText).matches() )
			{
				_sqlTextSkipCount++;
				return false;
			}
		}

		// exclude by sqlTextKeep filter
		if ( _keepSqlTextPattern != null )
		{
			// The keep filter works the other way round, and it is checked after the skip filter.
			// A text that matches both regexes is therefore rejected.
			if ( !_keepSqlTextPattern.matcher(sqlText).matches() )
			{
				_sqlTextSkipCount++;
				return false;
			}
		}
		
		return true;
	}



	/*---------------------------------------------------------------------------------
	** Methods for: Clearing or initializing a 'transient' table in the Monitored ASE
	**---------------------------------------------------------------------------------
	*/
	private void clearTable(Connection conn, String tabName)
	{
		// This method's only query is a count(*) over the named table, and the count it returns is
		// logged as discardCount.
		String sql = "select count(*) from master.dbo." + tabName;

		_logger.info("BEGIN: Discarding everything in the transient '" + tabName + "' table in the first sample.");
		long startTime = System.currentTimeMillis();
		
		try 
		{
			try (Statement stmnt = conn.createStatement())
			{
				try (ResultSet rs = stmnt.executeQuery(sql))
				{
					int discardCount = 0;
					while (rs.next())
					{
						// count(*) returns a single row, so the value after the loop is that row's
						// count.
						discardCount = rs.getInt(1);
					}
					_logger.info("END:   Discarding everything in the transient '" + tabName + "' table in the first sample. " + "discardCount=" + discardCount + ", this took " + TimeUtils.msToTimeStr(System.currentTimeMillis() - startTime) + ".");
				}
			}
		}
		catch (SQLException ex)
		{
			// A failure is only logged, so getData goes on to read the table as usual.
			_logger.error("END:   Discarding everything in the transient '" + tabName + "' table in the first sample FAILED. " + "Caught: Error=" + ex.getErrorCode() + ", Msg='" + ex.getMessage().trim() + "'");
		}
	}


	/*---------------------------------------------------------------------------------
	** Inner classes for MDA 'spid' session handling
	**---------------------------------------------------------------------------------
	*/

	/**
	 * Holds one SpidEntry per spid
	 */
	private static class SpidSqlTextManager
	{
		/**
		 * The keys are List.of(spid, kpid). Lists compare and hash by their elements, so separate
		 * List.of calls with the same two numbers find the same entry. getData creates a new
		 * manager on each call, so grouping never spans samples.
		 */
		private HashMap<List<Integer>, SpidEntry> _spidMap = new HashMap<>();
		
		private SpidEntry getSpidEntry(int spid, int kpid)
		{
			// The map is keyed on spid and kpid, so a spid number reused by a new process gets an
			// entry of its own, and the batches of the old process are kept.
			SpidEntry spidEntry = _spidMap.get(List.of(spid, kpid));
			if (spidEntry == null)
			{
				spidEntry = new SpidEntry(spid, kpid);
				_spidMap.put(List.of(spid, kpid), spidEntry);
			}
			return spidEntry;
		}

		public void addSqlText(int spid, int kpid, int batchId, int sequenceNum, String sqlText, String serverLogin)
		{
			getSpidEntry(spid, kpid).addSqlText(spid, kpid, batchId, sequenceNum, sqlText, serverLogin);
		}
	}
	
	/**
	 * Holds one BatchIdEntry per batchId for a spid and kpid
	 */
	private static class SpidEntry
	{
		private int _spid;
		private int _kpid;

		/**
		 * Maps a batch id to the entry that gathers that batch's rows.
		 */
		private HashMap<Integer, BatchIdEntry> _batchIdMap = new HashMap<>();

		public SpidEntry(int spid, int kpid)
		{
			_spid = spid;
			_kpid = kpid;
		}

		private BatchIdEntry getBatchIdEntry(int spid, int kpid, int batchId)
		{
			// Each process has its own entry (see SpidSqlTextManager), so the kpid matches here.
			// The check keeps batch ids of two processes from merging.
			if (kpid != _kpid)
			{
				_batchIdMap.clear();
				_kpid = kpid;
			}

			// The first row of a batch creates its entry, and the later rows of the batch append
			// to it.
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
	}
	
	/**
	 * The SQL Text of one batch
	 */
	private static class BatchIdEntry
	{
		/**
		 * Gives getSqlText access to the other batches of the same process in this sample.
		 */
		private SpidEntry _parent;
		private int    _spid;
		private int    _kpid;
		private int    _batchId;

		/**
		 * Holds the full text of the latest row that starts with "DYNAMIC_SQL ", not a parsed
		 * name. getSqlText pairs a prepare batch and an execute batch by exact equality of this
		 * text.
		 */
		private String        _dynamicSqlName;
		private String        _dynamicSqlText;
		/**
		 * Set when a "create proc" row follows a DYNAMIC_SQL row in the same batch, which marks
		 * this batch as the prepare batch.
		 */
		private boolean       _isDynamicSqlPrepare = false;

		/**
		 * Row texts are joined with no separator, in the order the rows were read; they are not
		 * sorted by sequence number.
		 */
		private StringBuilder _sqlText      = new StringBuilder();
		private String        _srvLogin     = "";

		public BatchIdEntry(SpidEntry spidEntry, int spid, int kpid, int batchId)
		{
			_parent  = spidEntry;
			_spid    = spid;
			_kpid    = kpid;
			_batchId = batchId;
		}
		
		public boolean isDynamicSql()
		{
			return _dynamicSqlName != null;
		}

		/**
		 * Rows with null text are ignored. Each accepted row overwrites the login, so the login of
		 * the last row read is the one kept.
		 */
		public void addSqlText(int sequenceNum, String sqlText, String serverLogin)
		{
			if (sqlText == null)
				return;
			
			// For DYNAMIC_SQL section
			if (sqlText.startsWith("DYNAMIC_SQL "))
				_dynamicSqlName = sqlText;
			
			if (_dynamicSqlName != null)
			{
				// The "create proc" test ignores case, and it applies only after a DYNAMIC_SQL row
				// has been seen in this batch.
				if (StringUtils.startsWithIgnoreCase(sqlText, "create proc "))
				{
					_isDynamicSqlPrepare = true;
					
					// The body starts after the first " as ", ignoring case. Example: "create proc
					// dyn1 as select 1" yields "select 1". When there is no " as ", the body stays
					// null until the later rows supply it.
					int startPos = StringUtils.indexOfIgnoreCase(sqlText, " as ");
					if (startPos != -1)
					{
						startPos += " as ".length();
						_dynamicSqlText = sqlText.substring(startPos);
					}
				}
			}
			
			// Only rows after the "create proc" row of a prepare batch are appended to the extracted
			// body, so a text split over several pipe rows is rebuilt. Example: the "create proc"
			// row gives "select * ", the next row gives "from t", and the body becomes "select * from
			// t".
			if (_isDynamicSqlPrepare && sequenceNum > 1 && ! StringUtils.startsWithIgnoreCase(sqlText, "create proc "))
			{
				if (_dynamicSqlText == null)
					_dynamicSqlText = sqlText;
				else
					_dynamicSqlText += sqlText;
			}

			_sqlText.append(sqlText);
			_srvLogin = serverLogin;
		}
		
		public String getSqlText()
		{
			if (_dynamicSqlName != null && _isDynamicSqlPrepare == false)
			{
				for (BatchIdEntry be : _parent._batchIdMap.values())
				{
					if (be._isDynamicSqlPrepare && _dynamicSqlName.equals(be._dynamicSqlName))
					{
						// If the prepare batch has no extracted body, its full joined text is used
						// after the same prefix.
						if (be._dynamicSqlText != null)
							return "/* DYNAMIC-SQL: */ " + be._dynamicSqlText;
						else
							return "/* DYNAMIC-SQL: */ " + be._sqlText.toString();
					}
				}
			}
			
			// Batches that are not dynamic SQL, and prepare batches themselves, return all their
			// row texts joined together.
			return _sqlText.toString();
		}

		public String getServerLogin()
		{
			return _srvLogin;
		}
	}
}
