/*
 * Collects audit rows from the audit_collector procedure in sybsecurity, joins continuation rows
 * into single records, filters them, adds process details and returns them in a container for the
 * writer queue. init reads the poll interval and a logging flag from configuration. Each getData
 * call runs the procedure once and reads every result set through readResultSet into a list. A
 * second pass then drops records by program name, normalizes their extra info and attaches a
 * sysprocesses entry from the shared SybSysProcessesCache before adding them to the container.
 * _lastEntryTs keeps the newest event time seen across calls.
 */
package sek.ase.auditor.collectors;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.collectors.records.AuditRecordSybAudit;
import sek.ase.auditor.utils.AseUtils;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.wqs.WriterQueueContainer;

/**
 * Gets audit information by executing the stored procedure 'audit_collector' in the 'sybsecurity' database.
 */
public class SybAuditCollector
extends SybAbstractCollector
{
	private static Logger           _logger                           = LogManager.getLogger();

	/**
	 * Newest event time read so far, over all calls. It is set to epoch zero on the first getData
	 * and raised in readResultSet from every row, including rows later skipped by the login
	 * filter.
	 */
	private Timestamp _lastEntryTs;

	
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------
	//---- init and config stuff
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------
	
	public static final String  PROPKEY_sleepTimeInSeconds        = "SybAuditCollector.sleepTime.seconds";
	public static final int     DEFAULT_sleepTimeInSeconds        = 10;
	
	public static final String  PROPKEY_printGetData              = "SybAuditCollector.print.getData";
	public static final boolean DEFAULT_printGetData              = false;
	/**
	 * Copy of the print.getData property, set in init; when true, each getData call is also logged
	 * at info level.
	 */
	private boolean _printGetData = false;

	
	@Override
	public void init(Configuration config)
	{
		super.init(config);
		
		_printGetData   = getConfig().getBooleanProperty(PROPKEY_printGetData, DEFAULT_printGetData);

		// Poll interval in seconds, default 10.
		setSleepTimeSec(getConfig().getIntProperty(PROPKEY_sleepTimeInSeconds, DEFAULT_sleepTimeInSeconds));

		printConfig();
	}

	@Override
	public void printConfig()
	{
		int len = 40;
    	_logger.info("Configuration for '" + getName() + "', with full class name '" + this.getClass().getName() + "'.");
    	_logger.info("                   " + StringUtil.left(PROPKEY_sleepTimeInSeconds,      len) + " = " + getSleepTimeSec());
    	_logger.info("                   " + StringUtil.left(PROPKEY_printGetData,            len) + " = " + _printGetData);
	}

	
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------
	//---- Overridden
	//--------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------

	@Override
	protected WriterQueueContainer getData() throws SQLException, InterruptedException
	{
		if (_printGetData)
			_logger.info("------------------------------------ "+getName()+"::getData()");
		_logger.debug("------------------------------------ "+getName()+"::getData()");
		
		// This connection is reused in the second pass below for program-name checks and any cache
		// refresh.
		Connection conn = getConnection("sybsecurity");
		
		// Create container for the Queue
		WriterQueueContainer.HeaderInfo headerInfo = new WriterQueueContainer.HeaderInfo(new Timestamp(System.currentTimeMillis()), getAseServerName(), getAseHostName());
		WriterQueueContainer container = new WriterQueueContainer(headerInfo);
		
		List<AuditRecordSybAudit> list = new ArrayList<>(1000);

		if (_lastEntryTs == null)
			_lastEntryTs = new Timestamp(0);
		
		String sql = "{?=call audit_collector()}";
		

		// The statement, and with it any open result set, is closed also when a call fails.
		try (CallableStatement stmnt = conn.prepareCall(sql))
		{
			SQLWarning sqlw = null;

			ResultSet rs           = null;
			int       rowsAffected = 0;

			// The call is given up after 60 seconds.
			stmnt.setQueryTimeout(60);

			if (_logger.isDebugEnabled())
				_logger.debug("EXECUTING: " + sql);

			boolean hasRs = false;
			if ( stmnt instanceof CallableStatement )
			{
				// The return status must be registered before execute, and it is read only after
				// all results have been consumed.
				stmnt.registerOutParameter(1, Types.INTEGER); // return status
				hasRs = stmnt.execute();
			}
			else
			{
				hasRs = stmnt.execute(sql);
			}

			// Results are walked in JDBC order: a result set is read, otherwise the update count
			// is taken, and the loop ends only when getMoreResults is false and the update count
			// read afterwards is -1. For a procedure returning one result set: the rows are read,
			// getMoreResults is false, rowsAffected is still 0, so one more pass reads -1 and
			// exits.
			do 
			{
				if ( hasRs ) 
				{
					rs = stmnt.getResultSet();

					// Appends records to list; the row count it returns is not used here.
					readResultSet(list, rs, sql);

					// get Warnings, unless readResultSet has closed a result set with the wrong column count
					if ( ! rs.isClosed() )
					{
						for (sqlw = rs.getWarnings(); sqlw != null; sqlw = sqlw.getNextWarning())
						{
							_logger.info("SQL Warning: " + AseUtils.sqlExceptionOrWarningSingleToString(sqlw));
						}
						rs.clearWarnings();
					}
	
					rs.close();
					rs = null;
				} 
				else 
				{
					// Get update count
					rowsAffected = stmnt.getUpdateCount();
				}

				hasRs = stmnt.getMoreResults();
				_logger.trace("--hasRs="+hasRs+", rowsAffected="+rowsAffected);
			} 
			while (hasRs || rowsAffected != -1);


			if ( stmnt instanceof CallableStatement )
			{
				// A non-zero return status is only logged; the rows already read are still
				// processed.
				int returnStatus = stmnt.getInt(1);
				if (returnStatus != 0)
				{
					_logger.info("Unexpected Return Code of " + returnStatus + " from the SQL '" + sql + "'.");
				}
			}

			// get Warnings
			for (sqlw = stmnt.getWarnings(); sqlw != null; sqlw = sqlw.getNextWarning())
			{
				_logger.info("SQL Warning: " + AseUtils.sqlExceptionOrWarningSingleToString(sqlw));
			}
			stmnt.clearWarnings();
			stmnt.close();
		}
		catch(SQLWarning w)
		{
			_logger.warn("Problems when executing sql: " + sql, w);
		}
		catch (SQLException ex) 
		{
			throw ex;
		} 

		
		// Get more ASE info and add the records to the container
		for (AuditRecordSybAudit auditRecord : list)
		{
			if (includeProgramName(conn, auditRecord.getSybAuditEntry().getSpid(), -1) == false)
				continue;

			auditRecord.getSybAuditEntry().normalizeExtraInfo();
			
			// Kpid -1 asks the cache for any process with this spid. The entry may be null when
			// the spid is not found or a refresh is throttled, and the record is added anyway.
			SybSysProcessesCache.SybSysProcessesEntry sysProcEntry = SybSysProcessesCache.getInstance().getRecord(conn, auditRecord.getSybAuditEntry().getSpid(), -1);
			auditRecord.setSybSysProcessesEntry(sysProcEntry);

			container.add(auditRecord);
		}
		
		return container;
	}

	
	/**
	 * Reads one result set of 16 columns into list and returns the number of rows read. When the
	 * column count differs it drains the rows, closes the result set and returns 0; getData checks
	 * for that close through isClosed.
	 */
	private int readResultSet(List<AuditRecordSybAudit> list, ResultSet rs, String sql) throws SQLException
	{
		ResultSetMetaData rsmd = rs.getMetaData();

		// check that we have the correct colcount
		int expectedColCount = 16;
		int actualColCount = rsmd.getColumnCount();

		if (actualColCount != expectedColCount)
		{
			_logger.error("Unexpected Column Count of " + actualColCount + ", I was expecting " + expectedColCount + " columns in the ResultSet for SQL=|" + sql + "|.");

			// drain rest of the rows...
			while (rs.next());

			rs.close();
			rs = null;

			return 0;
		}

		AuditRecordSybAudit lastAuditRecord = null;
		
		int rowsRead = 0;

		while (rs.next())
		{
			rowsRead++;

			// Get column data
			String        event_name = rs.getString(1);
			int           event      = rs.getInt(2);
			int           eventmod   = rs.getInt(3);
			int           spid       = rs.getInt(4);
			Timestamp eventtime = rs.getTimestamp(5);
			int           sequence   = rs.getInt(6);
			int           suid       = rs.getInt(7);
			int           dbid       = rs.getInt(8);
			int           objid      = rs.getInt(9);
			// Transaction id bytes become a hex string with a 0x prefix.
			String        xactid     = StringUtil.bytesToHex("0x", rs.getBytes(10), true);
			String        loginname  = rs.getString(11);
			String        dbname     = rs.getString(12);
			String        objname    = rs.getString(13);
			String        objowner   = rs.getString(14);
			String        extrainfo  = rs.getString(15);
			int           nodeid     = rs.getInt(16);

			if (eventtime != null && eventtime.getTime() > _lastEntryTs.getTime())
			{
				_lastEntryTs = eventtime;
			}
			
			// Skip entry if the login name should not be included
			if (includeLoginName(loginname) == false)
				continue;
			
			
			// Add or APPEND the data to the previous record
			if (sequence <= 1)
			{
				// ADD a new entry
				AuditRecordSybAudit auditRecord = new AuditRecordSybAudit();
				auditRecord.setSybAuditEntry(event_name, event, eventmod, spid, eventtime, sequence, suid, dbid, objid, xactid, loginname, dbname, objname, objowner, extrainfo, nodeid);
				
				list.add(auditRecord);

				// Rows with sequence 2 or more continue this record, and their extrainfo is
				// appended to it with addExtraInfo. For sequences 1, 2 and 3 of one event, one
				// record is created and two pieces are appended. lastAuditRecord starts as null on
				// each call, so a continuation row that comes before any new record in this result
				// set is dropped.
				lastAuditRecord = auditRecord;
			}
			else
			{
				// APPEND: last record with extrainfo
				if (lastAuditRecord != null)
					lastAuditRecord.getSybAuditEntry().addExtraInfo(extrainfo, sequence);
					
			} // end: APPEND
		}

		// The count includes rows skipped by the login filter and continuation rows.
		return rowsRead;
	}

}
