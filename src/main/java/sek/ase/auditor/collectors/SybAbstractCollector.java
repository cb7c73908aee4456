package sek.ase.auditor.collectors;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.utils.AseUtils;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.wqs.WriterQueue;
import sek.ase.auditor.wqs.WriterQueueContainer;

/**
 * Base of the collectors: the sampling loop, the connection to ASE, the login and program
 * filters, and the counters of the statistics.
 */
public abstract class SybAbstractCollector
implements Runnable
{
	private static Logger _logger = LogManager.getLogger();

	public static final String  PROPKEY_jdbcUrl                = "SybAbstractCollector.jdbc.url";
	public static final String  DEFAULT_jdbcUrl                = null;

	public static final String  PROPKEY_jdbcUser               = "SybAbstractCollector.jdbc.user";
	public static final String  DEFAULT_jdbcUser               = "sa";

	public static final String  PROPKEY_jdbcPassword           = "SybAbstractCollector.jdbc.password";
	public static final String  DEFAULT_jdbcPassword           = "";

	public static final String  PROPKEY_statisticsIntervalSec  = "SybAbstractCollector.statistics.interval.seconds";
	public static final int     DEFAULT_statisticsIntervalSec  = 300;

	/** The filter keys are read with the collector's name before them, as in 'SybMdaCollector.skip.loginName.regex'. */
	public static final String  PROPKEY_skipLoginNameRegex     = "skip.loginName.regex";
	public static final String  PROPKEY_keepLoginNameRegex     = "keep.loginName.regex";
	public static final String  PROPKEY_skipProgramNameRegex   = "skip.programName.regex";
	public static final String  PROPKEY_keepProgramNameRegex   = "keep.programName.regex";

	private Configuration _config;
	private WriterQueue   _writerQueue;
	private Thread        _thread;
	private volatile boolean _running = true;
	private int           _sleepTimeSec;

	private Connection    _conn;
	private boolean       _isNewConnection;
	private String        _aseServerName;
	private String        _aseHostName;

	private Pattern       _skipLoginNamePattern;
	private Pattern       _keepLoginNamePattern;
	private Pattern       _skipProgramNamePattern;
	private Pattern       _keepProgramNamePattern;

	private long          _totalSampleCount      = 0;
	private long          _lastSampleCount       = 0;
	private long          _totalRecordCount      = 0;
	private long          _lastRecordCount       = 0;
	private long          _totalLoginSkipCount   = 0;
	private long          _lastLoginSkipCount    = 0;
	private long          _totalProgramSkipCount = 0;
	private long          _lastProgramSkipCount  = 0;

	public void init(Configuration config)
	{
		_config = config;

		_skipLoginNamePattern   = getPattern(PROPKEY_skipLoginNameRegex);
		_keepLoginNamePattern   = getPattern(PROPKEY_keepLoginNameRegex);
		_skipProgramNamePattern = getPattern(PROPKEY_skipProgramNameRegex);
		_keepProgramNamePattern = getPattern(PROPKEY_keepProgramNameRegex);
	}

	public void setWriterQueue(WriterQueue writerQueue)
	{
		_writerQueue = writerQueue;
	}

	/**
	 * Samples until stopped: each container that holds records goes to the writer queue. An
	 * SQLException closes the connection, and the next sample connects again.
	 */
	@Override
	public void run()
	{
		_thread = Thread.currentThread();
		long statisticsIntervalMs = _config.getIntProperty(PROPKEY_statisticsIntervalSec, DEFAULT_statisticsIntervalSec) * 1000L;
		long lastStatisticsTime   = System.currentTimeMillis();

		_logger.info("Starting collector '" + getName() + "'.");
		try
		{
			while (_running)
			{
				try
				{
					WriterQueueContainer cont = getData();
					_totalSampleCount++;
					if ( ! cont.getRecords().isEmpty() )
					{
						_totalRecordCount += cont.getRecords().size();
						_writerQueue.add(cont);
					}
				}
				catch (SQLException ex)
				{
					_logger.error(getName() + ": Problems when sampling, the connection is closed and a new one is made at the next sample. Caught: " + AseUtils.sqlExceptionOrWarningAllToString(ex));
					closeConnection();
				}

				if (System.currentTimeMillis() - lastStatisticsTime >= statisticsIntervalMs)
				{
					_logger.info("STATISTICS[" + getName() + "]: " + getStatisticsMessageAndReset());
					lastStatisticsTime = System.currentTimeMillis();
				}

				Thread.sleep(getSleepTimeSec() * 1000L);
			}
		}
		catch (InterruptedException ex)
		{
			_logger.info("Collector '" + getName() + "' was interrupted.");
		}
		closeConnection();
		_logger.info("Ending collector '" + getName() + "'.");
	}

	/** Stops the sampling loop and waits at most maxWaitMs for it to end. */
	public void stop(long maxWaitMs)
	throws InterruptedException
	{
		_running = false;
		if (_thread != null)
		{
			_thread.interrupt();
			_thread.join(maxWaitMs);
		}
	}

	private void closeConnection()
	{
		if (_conn == null)
			return;
		try
		{
			_conn.close();
		}
		catch (SQLException ex)
		{
			_logger.info(getName() + ": Problems closing the connection. Caught: " + AseUtils.sqlExceptionOrWarningAllToString(ex));
		}
		_conn = null;
	}

	private Pattern getPattern(String filterKey)
	{
		String regex = _config.getProperty(getName() + "." + filterKey, null);
		return regex == null ? null : Pattern.compile(regex);
	}

	public Configuration getConfig()
	{
		return _config;
	}

	public abstract void printConfig();

	/** Prints the keys of the base, in the layout of the subclasses' printConfig. */
	public void printBaseConfig(int len)
	{
		_logger.info("                   " + StringUtil.left(PROPKEY_jdbcUrl , len) + " = " + _config.getProperty(PROPKEY_jdbcUrl , DEFAULT_jdbcUrl));
		_logger.info("                   " + StringUtil.left(PROPKEY_jdbcUser, len) + " = " + _config.getProperty(PROPKEY_jdbcUser, DEFAULT_jdbcUser));
		_logger.info("                   " + StringUtil.left(getName() + "." + PROPKEY_skipLoginNameRegex  , len) + " = " + _skipLoginNamePattern);
		_logger.info("                   " + StringUtil.left(getName() + "." + PROPKEY_keepLoginNameRegex  , len) + " = " + _keepLoginNamePattern);
		_logger.info("                   " + StringUtil.left(getName() + "." + PROPKEY_skipProgramNameRegex, len) + " = " + _skipProgramNamePattern);
		_logger.info("                   " + StringUtil.left(getName() + "." + PROPKEY_keepProgramNameRegex, len) + " = " + _keepProgramNamePattern);
	}

	public String getName()
	{
		return getClass().getSimpleName();
	}

	public void setSleepTimeSec(int sleepTimeSec)
	{
		_sleepTimeSec = sleepTimeSec;
	}

	public int getSleepTimeSec()
	{
		return _sleepTimeSec;
	}

	/**
	 * Called once for each new connection, before it is used. Throw to refuse the connection.
	 */
	public void onConnect(Connection conn)
	throws SQLException
	{
	}

	/**
	 * One sample: the records found since the previous one.
	 */
	protected abstract WriterQueueContainer getData()
	throws SQLException, InterruptedException;

	/**
	 * The open connection, switched to dbname. With no open connection a new one is made from the
	 * configuration and handed to onConnect, which may refuse it.
	 */
	protected Connection getConnection(String dbname)
	throws SQLException
	{
		_isNewConnection = false;
		if (_conn == null)
		{
			String url = _config.getProperty(PROPKEY_jdbcUrl, DEFAULT_jdbcUrl);
			_logger.info(getName() + ": Connecting to '" + url + "'.");

			Connection conn = DriverManager.getConnection(url, _config.getProperty(PROPKEY_jdbcUser, DEFAULT_jdbcUser), _config.getProperty(PROPKEY_jdbcPassword, DEFAULT_jdbcPassword));
			try
			{
				try (Statement stmnt = conn.createStatement(); ResultSet rs = stmnt.executeQuery("select @@servername, asehostname()"))
				{
					while (rs.next())
					{
						_aseServerName = rs.getString(1);
						_aseHostName   = rs.getString(2);
					}
				}
				onConnect(conn);
			}
			catch (SQLException ex)
			{
				conn.close();
				throw ex;
			}
			_logger.info(getName() + ": Connected to ASE server '" + _aseServerName + "' on host '" + _aseHostName + "'.");
			_conn = conn;
			_isNewConnection = true;
		}
		_conn.setCatalog(dbname);
		return _conn;
	}

	/** True in the first sample after a connect. */
	protected boolean isNewConnection()
	{
		return _isNewConnection;
	}

	public String getAseServerName()
	{
		return _aseServerName;
	}

	public String getAseHostName()
	{
		return _aseHostName;
	}

	/**
	 * Should records of this login be kept, by the skip and keep login name regex of this collector
	 */
	protected boolean includeLoginName(String loginName)
	{
		if (isIncluded(_skipLoginNamePattern, _keepLoginNamePattern, loginName))
			return true;

		_totalLoginSkipCount++;
		return false;
	}

	/**
	 * Should records of this process be kept, by the skip and keep program name regex of this
	 * collector. A process no longer found in sysprocesses is included.
	 */
	protected boolean includeProgramName(Connection conn, int spid, int kpid)
	throws SQLException
	{
		if (_skipProgramNamePattern == null && _keepProgramNamePattern == null)
			return true;

		SybSysProcessesCache.SybSysProcessesEntry entry = SybSysProcessesCache.getInstance().getRecord(conn, spid, kpid);
		if (entry == null || isIncluded(_skipProgramNamePattern, _keepProgramNamePattern, entry.getProgramName()))
			return true;

		_totalProgramSkipCount++;
		return false;
	}

	private static boolean isIncluded(Pattern skip, Pattern keep, String name)
	{
		String str = name == null ? "" : name;

		if (skip != null && skip.matcher(str).matches())
			return false;

		return keep == null || keep.matcher(str).matches();
	}

	/**
	 * The counters of the base: totals and, in brackets, the change since the last call.
	 */
	protected String getStatisticsMessageAndReset()
	{
		long tmpSampleCount      = _totalSampleCount;
		long tmpRecordCount      = _totalRecordCount;
		long tmpLoginSkipCount   = _totalLoginSkipCount;
		long tmpProgramSkipCount = _totalProgramSkipCount;

		String msg = ""
			+ "TotalSampleCount="        + tmpSampleCount      + " (" + (tmpSampleCount      - _lastSampleCount)      + ")"
			+ ", TotalRecordCount="      + tmpRecordCount      + " (" + (tmpRecordCount      - _lastRecordCount)      + ")"
			+ ", TotalLoginSkipCount="   + tmpLoginSkipCount   + " (" + (tmpLoginSkipCount   - _lastLoginSkipCount)   + ")"
			+ ", TotalProgramSkipCount=" + tmpProgramSkipCount + " (" + (tmpProgramSkipCount - _lastProgramSkipCount) + ")";

		_lastSampleCount      = tmpSampleCount;
		_lastRecordCount      = tmpRecordCount;
		_lastLoginSkipCount   = tmpLoginSkipCount;
		_lastProgramSkipCount = tmpProgramSkipCount;

		return msg;
	}
}
