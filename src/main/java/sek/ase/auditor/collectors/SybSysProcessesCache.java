/*
 * Caches rows of master.dbo.sysprocesses in memory, keyed by spid and then kpid, and adds each
 * login's server role names from sysloginroles as a comma string. One shared instance comes from
 * getInstance. refreshCache reloads everything into a new map and swaps it in. exists triggers a
 * reload once the time-to-live has passed, while getRecord triggers one only on a cache miss, and
 * not more often than the refresh threshold allows. Lookups go through getCachedRecord, where kpid
 * -1 means any process with the given spid.
 */
package sek.ase.auditor.collectors;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.utils.TimeUtils;

public class SybSysProcessesCache
{
	private static Logger _logger = LogManager.getLogger();

	public static final String  PROPKEY_refreshThresholdInMs    = "SybSysProcessesCache.refreshThresholdInMs";
	/**
	 * Minimum gap in milliseconds between refreshes triggered by misses in getRecord.
	 */
	public static final long    DEFAULT_refreshThresholdInMs   = 500;

	public static final String  PROPKEY_cacheTimeToLiveInSec    = "SybSysProcessesCache.timeToLive.seconds";
	/**
	 * Age in seconds after which isCacheExpired reports true.
	 */
	public static final long    DEFAULT_cacheTimeToLiveInSec    = 300;


	/**
	 * Created on the first getInstance call and shared after that.
	 */
	private static SybSysProcessesCache _instance = null;
	
	/**
	 * Both limits are read once from the combined configuration, when the instance is built.
	 */
	private long _cacheTtlInSec = Configuration
			.getCombinedConfiguration()
			.getLongProperty(PROPKEY_cacheTimeToLiveInSec, DEFAULT_cacheTimeToLiveInSec);

	private long _refreshThresholdInMs = Configuration
			.getCombinedConfiguration()
			.getLongProperty(PROPKEY_refreshThresholdInMs, DEFAULT_refreshThresholdInMs);

	/**
	 * Wall-clock milliseconds of the last completed refresh. It is -1 until the first one, which
	 * the refresh log shows as '-initial-refresh-'.
	 */
	private long _lastTotalRefreshTime = -1;
	
	private long _totalRefreshCount = 0;

	
	/**
	 * Outer key spid, inner key kpid. volatile because refreshCache replaces the whole map, and
	 * readers outside the lock must see the new reference.
	 */
	private volatile Map<Integer, Map<Integer, SybSysProcessesEntry>> _cache = new ConcurrentHashMap<>();
	
	
	
	public SybSysProcessesCache()
	{
	}
	
	public static SybSysProcessesCache getInstance()
	{
		if (_instance == null)
		{
			_instance = new SybSysProcessesCache();
		}
		return _instance;
	}


	

	
	/**
	 * Refreshes first when the cache is past its time-to-live, then tests for a record; with kpid
	 * -1, any process with that spid counts.
	 */
	public boolean exists(Connection conn, int spid, int kpid) 
	throws SQLException
	{
		if (isCacheExpired())
			refreshCache(conn);
		
		return getCachedRecord(spid, kpid) != null;
	}

	public boolean isCacheExpired()
	{
		// With the default of 300, a cache last refreshed more than 300 seconds ago counts as
		// expired.
		return TimeUtils.secondsDiffNow(_lastTotalRefreshTime) > _cacheTtlInSec;
	}
	
	/**
	 * Synchronized, so at most one thread reloads at a time. When the sysprocesses query throws,
	 * the old map stays in place and the refresh time and count are unchanged, because both are
	 * set only at the end.
	 */
	private synchronized void refreshCache(Connection conn)
	throws SQLException
	{
		// Roles are fetched first so each entry can be given its names. A failure there is only
		// logged, and role lookups then use an empty or partly filled map.
		Map<Integer, List<String>> suidToRoleNames = getSrvRolesMap(conn);

		// Rows with suid 0 are excluded. Both suid and origsuid are resolved to login names by the
		// server.
		String sql = ""
				+ "select \n"
				+ "     spid \n"
				+ "    ,kpid \n"
				+ "    ,suid \n"
				+ "    ,suser_name(suid) \n"
				+ "    ,hostname \n"
				+ "    ,program_name \n"
				+ "    ,hostprocess \n"
				+ "    ,dbid \n"
				+ "    ,db_name(dbid) \n"
				+ "    ,uid \n"
				+ "    ,gid \n"
				+ "    ,fid \n"
				+ "    ,origsuid \n"
				+ "    ,suser_name(origsuid) \n"
				+ "    ,clientname \n"
				+ "    ,clienthostname \n"
				+ "    ,clientapplname \n"
				+ "    ,loggedindatetime \n"
				+ "    ,ipaddr \n"
				+ "from master.dbo.sysprocesses \n"
				+ "where suid != 0 \n"
				+ "";
		
		long startTime = System.currentTimeMillis();
		int refreshRecords = 0;

		// Spid count of the old map, kept for the before and after difference in the log.
		int beforeRefreshSpidCount = _cache.size();

		// Filled aside and swapped in whole, so a reader in another thread never sees it cleared or half filled
		Map<Integer, Map<Integer, SybSysProcessesEntry>> cache = new ConcurrentHashMap<>();
		
		try (Statement stmnt = conn.createStatement();
			ResultSet rs = stmnt.executeQuery(sql);)
		{
			while (rs.next())
			{
				refreshRecords++;

				SybSysProcessesEntry entry = new SybSysProcessesEntry();
				
				entry._spid              = rs.getInt         (1);
				entry._kpid              = rs.getInt         (2);
				entry._suid              = rs.getInt         (3);
				entry._login_name        = rs.getString      (4);
				entry._hostname          = rs.getString      (5);
				entry._program_name      = rs.getString      (6);
				entry._hostprocess       = rs.getString      (7);
				entry._dbid              = rs.getInt         (8);
				entry._dbname            = rs.getString      (9);
				entry._uid               = rs.getInt         (10);
				entry._gid               = rs.getInt         (11);
				entry._fid               = rs.getInt         (12);
				entry._origsuid          = rs.getInt         (13);
				entry._origin_login_name = rs.getString      (14);
				entry._clientname        = rs.getString      (15);
				entry._clienthostname    = rs.getString      (16);
				entry._clientapplname    = rs.getString      (17);
				entry._loggedindatetime  = rs.getTimestamp   (18);
				entry._ipaddr            = rs.getString      (19);
				
				// Role names are matched by suid; a login with no roles passes null to toCommaStr.
				entry._roleNames = StringUtil.toCommaStr(suidToRoleNames.get(entry._suid));

				
				// create inner Map<Integer, SybSysProcessesEntry> or "kpid -> <* a record *>"
				Map<Integer, SybSysProcessesEntry> newKpidEntry = new HashMap<>();
				newKpidEntry.put(entry._kpid, entry);
				
				// Create the Cache entry
				cache.put(entry._spid, newKpidEntry);
			}
		} 
		// A single reference swap publishes the new map; readers still holding the old one keep a
		// complete view.
		_cache = cache;

		// Per-entry dump to standard output, switched off by this constant.
		boolean debugPrint = false;
		if (debugPrint)
		{
			for (Map.Entry<Integer, Map<Integer, SybSysProcessesEntry>> outerEntry : _cache.entrySet())
			{
				for (Map.Entry<Integer, SybSysProcessesEntry> innerEntry : outerEntry.getValue().entrySet())
				{
					System.out.println("############# " + this.getClass().getSimpleName() + " ################# SPID=" + outerEntry.getKey() + ", KPID=" + innerEntry.getKey() + ": " +innerEntry.getValue());
				}
			}
		}
		
		long execTimeMs = TimeUtils.msDiffNow(startTime);
		String msSinceLastRefreshStr = _lastTotalRefreshTime < 0 ? "-initial-refresh-" : TimeUtils.msToTimeStrShort(TimeUtils.msDiffNow(_lastTotalRefreshTime));

		int afterRefreshSpidCount = _cache.size();
		int afterRefreshSpidCountDiff = afterRefreshSpidCount - beforeRefreshSpidCount;
		
		// isCacheExpired and totalRefreshCount are logged before the time and count are updated
		// below, so they describe the state before this refresh; the first refresh logs a count of
		// 0.
		_logger.info("Refreshed 'sysprocesses' cache (total refresh) with " + refreshRecords + " entries, which took " + execTimeMs + " ms. Last refresh was done '" + msSinceLastRefreshStr + "' (MM:SS.ms) ago. isCacheExpired=" + isCacheExpired() + ", totalRefreshCount=" + _totalRefreshCount + ", spidCountBeforeRefresh=" + beforeRefreshSpidCount + ", spidCountAfterRefresh=" + afterRefreshSpidCount + ", diff=" + afterRefreshSpidCountDiff);
		
		_totalRefreshCount++;
		_lastTotalRefreshTime = System.currentTimeMillis();
	}
	
	/**
	 * Returns the entry for spid and kpid, or null. With kpid -1 it returns the only entry, or,
	 * when there are several, the one with the latest login time: entries logged in at 1000 and
	 * 2000 ms give the 2000 one. Entries whose login time is 0 or less are never picked by that
	 * comparison.
	 */
	private SybSysProcessesEntry getCachedRecord(int spid, int kpid)
	{
		Map<Integer, SybSysProcessesEntry> kpidEntry = _cache.get(spid);
		if (kpidEntry != null)
		{
			// If we want first entry (-1):
			//   - return only entry if only one entry
			//   - Dig deeper and use login times to decide which entry to return (to catch reused SPID)
			if (kpid == -1)
			{
				if (kpidEntry.size() == 1)
				{
					for (SybSysProcessesEntry entry : kpidEntry.values())
					{
						return entry;
					}
				}
				else
				{
					long   loginTs      = 0;
					SybSysProcessesEntry returnEntry = null;
					for (SybSysProcessesEntry entry : kpidEntry.values())
					{
						if (entry._loggedindatetime.getTime() > loginTs)
						{
							loginTs     = entry._loggedindatetime.getTime();
							returnEntry = entry;
						}
					}
					return returnEntry;
				}
			}
			else
			{
				SybSysProcessesEntry entry = kpidEntry.get(kpid);
				if (entry != null)
					return entry;
			}
		}
		
		// Not found
		return null;
	}

	
	/**
	 * A cached entry is returned without checking the time-to-live. On a miss it refreshes, unless
	 * the last refresh was less than the threshold ago: with the default 500 ms and a refresh 200
	 * ms ago, it returns null without querying.
	 */
	public SybSysProcessesEntry getRecord(Connection conn, int spid, int kpid)
	throws SQLException
	{
		SybSysProcessesEntry cachedRecord = getCachedRecord(spid, kpid);
		if (cachedRecord != null)
			return cachedRecord;

		// Check if we do an refresh now
		long msSinceLastRefresh = TimeUtils.msDiffNow(_lastTotalRefreshTime);
		if (msSinceLastRefresh < _refreshThresholdInMs)
		{
			_logger.info("Skipping refresh of " + this.getClass().getSimpleName() + ", (spid=" + spid + ", kpid=" + kpid + ") due to last refresh was done " + msSinceLastRefresh + " ms ago, and the threshold is " + _refreshThresholdInMs + ". "
					+ "This to not overload when there are SPID's not logged in. "
					+ "This can be changed with Property: " + PROPKEY_refreshThresholdInMs + " = ###");
			return null;
		}
		
		// The miss is checked again under the lock, because another thread may have finished a
		// refresh while this one waited. This avoids two reloads in a row for the same miss.
		synchronized (this)
		{
			// Check if record exists once more... someone else might have refreshed the cache
			cachedRecord = getCachedRecord(spid, kpid);
			if (cachedRecord != null)
				return cachedRecord;

			refreshCache(conn);
			
			// Still null if the spid is not in sysprocesses or has suid 0, since the query leaves
			// those out.
			return getCachedRecord(spid, kpid);
		}
	}

	/**
	 * Maps each suid to its role names in query order. On an SQL error it logs and returns
	 * whatever was read before the failure, so the refresh carries on.
	 */
	private Map<Integer, List<String>> getSrvRolesMap(Connection conn)
	{
		String sql = "select suid, role_name(srid) from master.dbo.sysloginroles";
		
		Map<Integer, List<String>> map = new HashMap<>();
		try (Statement stmnt = conn.createStatement();
			ResultSet rs = stmnt.executeQuery(sql);)
		{
			while (rs.next())
			{
				int suid = rs.getInt(1);
				String roleName = rs.getString(2);

				List<String> roleNames = map.get(suid);
				if (roleNames == null)
				{
					roleNames = new ArrayList<>();
					map.put(suid, roleNames);
				}

				// Add entry
				roleNames.add(roleName);
			}
		}
		catch (SQLException ex)
		{
			_logger.warn("Problems getting ASE Role information using SQL='" + sql + "'. Error=" + ex.getErrorCode() + ", Msg='" + ex.getMessage() + "'.");
		}		

		return map;

	}

	
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------
	//-----------------------------------------------------------------------

	public static class SybSysProcessesEntry
	{
		/**
		 * Fields are package-private and filled directly by refreshCache; outside code reads them
		 * only through the getters.
		 */
		int           _spid;
		int           _kpid;
		int           _suid;
		String        _login_name;
		String        _hostname;
		String        _program_name;
		String        _hostprocess;
		int           _dbid;
		String        _dbname;
		int           _uid;
		int           _gid;
		int           _fid;
		int           _origsuid;
		String        _origin_login_name;
		String        _clientname;
		String        _clienthostname;
		String        _clientapplname;
		Timestamp _loggedindatetime;
		String        _ipaddr;

		/**
		 * Comma-joined server role names for the login's suid.
		 */
		String        _roleNames;

		public int       getSpid       () { return _spid; }
		public int       getKpid       () { return _kpid; }
		public int       getSuid       () { return _suid; }
		public String    getLoginName  () { return _login_name; }
		public String    getHostName   () { return _hostname; }
		public String    getProgramName() { return _program_name; }
		public String    getHostProcess() { return _hostprocess; }

		public int       getDbid       () { return _dbid; }
		public String    getDbname     () { return _dbname; }
		public int       getUid        () { return _uid; }
		public int       getGid        () { return _gid; }
		public int       getFid        () { return _fid; }

		public int       getOrigSuid         () { return _origsuid; }
		public String    getOriginLoginName  () { return _origin_login_name; }
		public String    getClientName       () { return _clientname; }
		public String    getClientHostName   () { return _clienthostname; }
		public String    getClientApplName   () { return _clientapplname; }
		
		public Timestamp getLoggedinDatetime  () { return _loggedindatetime; }
		public String    getIpaddr            () { return _ipaddr; }

		public String    getRoleNames         () { return _roleNames; }


		/**
		 * Writes the entry as a nested object under the field name sysProcessesInfo, so the
		 * generator must be inside an open JSON object when this is called. The login time is
		 * written as an ISO 8601 string.
		 */
		public void createJsonForRecord(JsonGenerator gen) throws IOException
		{
			gen.writeFieldName("sysProcessesInfo");
			gen.writeStartObject(); // sysProcessesInfo

			gen.writeNumberField("spid"              , _spid);
			gen.writeNumberField("kpid"              , _kpid);
			gen.writeNumberField("suid"              , _suid);
			gen.writeStringField("loginName"         , _login_name);
			gen.writeStringField("hostName"          , _hostname);
			gen.writeStringField("programName"       , _program_name);
			gen.writeStringField("hostProcess"       , _hostprocess);
			gen.writeNumberField("dbid"              , _dbid);
			gen.writeStringField("dbname"            , _dbname);
			gen.writeNumberField("uid"               , _uid);
			gen.writeNumberField("gid"               , _gid);
			gen.writeNumberField("fid"               , _fid);
			gen.writeNumberField("origSuid"          , _origsuid);
			gen.writeStringField("originLoginName"   , _origin_login_name);
			gen.writeStringField("clientName"        , _clientname);
			gen.writeStringField("clientHostName"    , _clienthostname);
			gen.writeStringField("clientApplName"    , _clientapplname);
			gen.writeStringField("loggedinDatetime"  , TimeUtils.toStringIso8601(_loggedindatetime));
			gen.writeStringField("ipaddr"            , _ipaddr);
			
			gen.writeStringField("roleNames"         , _roleNames);

			gen.writeEndObject(); // sysProcessesInfo
		}

		/**
		 * Identity is spid plus kpid only, matching the cache keys, so two entries for the same
		 * process compare equal even when their other fields differ.
		 */
		@Override
		public int hashCode()
		{
			return Objects.hash(_kpid, _spid);
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SybSysProcessesEntry other = (SybSysProcessesEntry) obj;
			return _kpid == other._kpid && 
					_spid == other._spid;
		}

		@Override
		public String toString()
		{
			return "SybSysProcessesEntry [" 
					+ "spid="              + _spid 
					+ ", kpid="            + _kpid 
					+ ", suid="            + _suid 
					+ ", login_name='"     + _login_name + "'" 
					+ ", hostname='"       + _hostname + "'" 
					+ ", program_name='"   + _program_name + "'" 
					+ ", hostprocess='"    + _hostprocess + "'" 
					+ ", dbid="            + _dbid 
					+ ", dbname='"         + _dbname + "'" 
					+ ", uid="             + _uid 
					+ ", gid="             + _gid 
					+ ", fid="             + _fid 
					+ ", origsuid="        + _origsuid 
					+ ", origin_login_name='"
					                       + _origin_login_name + "'" 
					+ ", clientname='"     + _clientname + "'" 
					+ ", clienthostname='" + _clienthostname + "'" 
					+ ", clientapplname='" + _clientapplname + "'" 
					+ ", loggedindatetime='"     
					                       + _loggedindatetime + "'" 
					+ ", ipaddr="          + _ipaddr 
					+ "]";
		}

	}
}
