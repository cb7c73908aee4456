/*
 * Holds one audit entry and, optionally, the matching process entry, and writes both as JSON
 * through a Jackson generator. SybAuditEntry keeps the raw audit columns; normalizeExtraInfo
 * splits its extrainfo text into up to seven semicolon fields and, for event 154, splits the fifth
 * of those into configuration fields. The entry is either passed in whole or built field by field
 * by the long setSybAuditEntry overload, and addExtraInfo appends further text to it.
 * normalizeExtraInfo has to run after the last append and before createJsonForRecord, or the split
 * fields are missing from the JSON.
 */
package sek.ase.auditor.collectors.records;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.collectors.SybSysProcessesCache;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.utils.TimeUtils;

/**
 * Audit Record holding a Sybase audit entry and, optionally, the matching sysprocesses entry
 */
public class AuditRecordSybAudit
extends AuditRecord
{
	private static Logger _logger  = LogManager.getLogger();
	
	/**
	 * Optional; when null, createJsonForRecord writes only the audit part.
	 */
	private SybSysProcessesCache.SybSysProcessesEntry _sybSysProcessEntry;
	/**
	 * When null, createJsonForRecord writes no "sybAudit" object at all.
	 */
	private SybAuditEntry        _sybAuditEntry;
	
	public void setSybSysProcessesEntry(SybSysProcessesCache.SybSysProcessesEntry sybSysProcessEntry)
	{
		_sybSysProcessEntry = sybSysProcessEntry;
	}

	public SybAuditEntry getSybAuditEntry()
	{
		return _sybAuditEntry;
	}

	public void setSybAuditEntry(SybAuditEntry sybAuditEntry)
	{
		_sybAuditEntry = sybAuditEntry;
	}

	
	/**
	 * Builds a new entry on each call, replacing any earlier one together with its split extrainfo
	 * values. The ei fields of the new entry stay null until normalizeExtraInfo is called on it.
	 */
	public void setSybAuditEntry
	(
			String    eventName,
			int       event,
			int       eventmod,
			int       spid,
			Timestamp eventtime,
			int       sequence,
			int       suid, 
			int       dbid, 
			int       objid, 
			String    xactid, 
			String    loginname, 
			String    dbname, 
			String    objname, 
			String    objowner, 
			String    extrainfo, 
			int       nodeid
	)
	{
		SybAuditEntry entry = new SybAuditEntry();
		
		entry._eventName = eventName;
		entry._event     = event;
		entry._eventmod  = eventmod;
		entry._spid      = spid;
		entry._eventtime = eventtime;
		entry._sequence  = sequence;
		entry._suid      = suid; 
		entry._dbid      = dbid; 
		entry._objid     = objid; 
		entry._xactid     = xactid; 
		entry._loginname = loginname; 
		entry._dbname    = dbname; 
		entry._objname   = objname; 
		entry._objowner  = objowner; 
		entry._extrainfo = extrainfo; 
		entry._nodeid    = nodeid;
		
		// Goes through the single-argument setter, so both ways of setting an entry store it the
		// same way.
		setSybAuditEntry(entry);
	}
	
	/**
	 * Starts with writeFieldName, so the caller must already have the generator inside an open
	 * JSON object. The audit part and the process part are written independently, and either one
	 * can be absent.
	 */
	@Override
	public void createJsonForRecord(JsonGenerator gen)
	throws IOException
	{
		if (_sybAuditEntry != null)
		{
			gen.writeFieldName("sybAudit");
			gen.writeStartObject();

			gen.writeStringField("eventName",    _sybAuditEntry._eventName);
			gen.writeNumberField("event",        _sybAuditEntry._event);
			gen.writeNumberField("eventMod",     _sybAuditEntry._eventmod);
			gen.writeNumberField("spid",         _sybAuditEntry._spid);
			// The Timestamp is turned into ISO-8601 text by TimeUtils rather than written as a
			// number.
			gen.writeStringField("eventTime",    TimeUtils.toStringIso8601(_sybAuditEntry._eventtime));
			gen.writeNumberField("sequence",     _sybAuditEntry._sequence);
			gen.writeNumberField("suid",         _sybAuditEntry._suid);
			gen.writeNumberField("dbid",         _sybAuditEntry._dbid);
			gen.writeNumberField("objid",        _sybAuditEntry._objid);
			gen.writeStringField("xactid",       _sybAuditEntry._xactid);
			gen.writeStringField("loginName",    _sybAuditEntry._loginname);
			gen.writeStringField("dbname",       _sybAuditEntry._dbname);
			gen.writeStringField("objectName",   _sybAuditEntry._objname);
			gen.writeStringField("objectOwner",  _sybAuditEntry._objowner);
			gen.writeStringField("extraInfo",    _sybAuditEntry._extrainfo);
			gen.writeNumberField("nodeid",       _sybAuditEntry._nodeid);
			
			// Split fields are written only when StringUtil.hasValue accepts them. An entry that
			// was never normalized, or whose text had fewer parts, therefore gets no eiField keys
			// at all.
			if (StringUtil.hasValue(_sybAuditEntry._ei_fld_roles           )) gen.writeStringField("eiField_Roles"          , _sybAuditEntry._ei_fld_roles           );
			if (StringUtil.hasValue(_sybAuditEntry._ei_fld_subCommand      )) gen.writeStringField("eiField_SubCommand"     , _sybAuditEntry._ei_fld_subCommand      );
			if (StringUtil.hasValue(_sybAuditEntry._ei_fld_previousValue   )) gen.writeStringField("eiField_PreviousValue"  , _sybAuditEntry._ei_fld_previousValue   );
			if (StringUtil.hasValue(_sybAuditEntry._ei_fld_currentValue    )) gen.writeStringField("eiField_CurrentValue"   , _sybAuditEntry._ei_fld_currentValue    );
			if (StringUtil.hasValue(_sybAuditEntry._ei_fld_otherInfo       )) gen.writeStringField("eiField_OtherInfo"      , _sybAuditEntry._ei_fld_otherInfo       );
			if (StringUtil.hasValue(_sybAuditEntry._ei_fld_proxyInfo       )) gen.writeStringField("eiField_ProxyInfo"      , _sybAuditEntry._ei_fld_proxyInfo       );
			if (StringUtil.hasValue(_sybAuditEntry._ei_fld_principalInfo   )) gen.writeStringField("eiField_PrincipalInfo"  , _sybAuditEntry._ei_fld_principalInfo   );

			// The configuration keys follow the same rule and appear only for event 154 entries
			// whose otherInfo carried the markers.
			if (StringUtil.hasValue(_sybAuditEntry._ei_cfg_area            )) gen.writeStringField("eiConfig_area"          , _sybAuditEntry._ei_cfg_area            );
			if (StringUtil.hasValue(_sybAuditEntry._ei_cfg_type            )) gen.writeStringField("eiConfig_type"          , _sybAuditEntry._ei_cfg_type            );
			if (StringUtil.hasValue(_sybAuditEntry._ei_cfg_target          )) gen.writeStringField("eiConfig_target"        , _sybAuditEntry._ei_cfg_target          );
			if (StringUtil.hasValue(_sybAuditEntry._ei_cfg_element         )) gen.writeStringField("eiConfig_element"       , _sybAuditEntry._ei_cfg_element         );
			if (StringUtil.hasValue(_sybAuditEntry._ei_cfg_oldvalue        )) gen.writeStringField("eiConfig_oldvalue"      , _sybAuditEntry._ei_cfg_oldvalue        );
			if (StringUtil.hasValue(_sybAuditEntry._ei_cfg_newvalue        )) gen.writeStringField("eiConfig_newvalue"      , _sybAuditEntry._ei_cfg_newvalue        );
			if (StringUtil.hasValue(_sybAuditEntry._ei_cfg_mode            )) gen.writeStringField("eiConfig_mode"          , _sybAuditEntry._ei_cfg_mode            );
			if (StringUtil.hasValue(_sybAuditEntry._ei_cfg_instanceid      )) gen.writeStringField("eiConfig_instanceid"    , _sybAuditEntry._ei_cfg_instanceid      );
			
			gen.writeEndObject();
		}
		
		// The process entry writes to the same generator after the "sybAudit" object has closed,
		// so its output sits beside that object rather than inside it.
		if (_sybSysProcessEntry != null)
			_sybSysProcessEntry.createJsonForRecord(gen);
	}

	/**
	 * Its fields are package-private so the outer class can fill and read them directly. Every ei_
	 * field starts null and is set only by normalizeExtraInfo.
	 */
	public static class SybAuditEntry
	{
		String    _eventName;
		int    _event;
		int    _eventmod;
		int    _spid;
		Timestamp _eventtime;
		int    _sequence;
		int    _suid; 
		int    _dbid; 
		int    _objid; 
		String _xactid; 
		String _loginname; 
		String _dbname; 
		String _objname; 
		String _objowner; 
		String _extrainfo; 
		int    _nodeid;
		
		/**
		 * Filled from parts 0 to 6 of extrainfo split on ';', in this order.
		 */
		String _ei_fld_roles;
		String _ei_fld_subCommand;
		String _ei_fld_previousValue;
		String _ei_fld_currentValue;
		String _ei_fld_otherInfo;
		String _ei_fld_proxyInfo;
		String _ei_fld_principalInfo;
		
		/**
		 * Filled only for event 154, from the otherInfo part (index 4 of the split).
		 */
		String _ei_cfg_area;
		String _ei_cfg_type;
		String _ei_cfg_target;
		String _ei_cfg_element;
		String _ei_cfg_oldvalue;
		String _ei_cfg_newvalue;
		String _ei_cfg_mode;
		String _ei_cfg_instanceid;

		public int    getEvent()               { return _event; }
		public String getEventName()           { return _eventName; }
		public int    getEventmod()            { return _eventmod; }
		public int    getSpid()                { return _spid; }
		public Timestamp getEventTime()        { return _eventtime; }
		public int    getSequence()            { return _sequence; }
		public int    getSuid()                { return _suid; }
		public int    getDbid()                { return _dbid; }
		public int    getObjid()               { return _objid; }
		public String getXactid()              { return _xactid; }
		public String getLoginName()           { return _loginname; }
		public String getDbname()              { return _dbname; }
		public String getObjectname()          { return _objname; }
		public String getObjectowner()         { return _objowner; }
		public String getExtrainfo()           { return _extrainfo; }
		public int    getNodeid()              { return _nodeid; }

		/**
		 * Add information to the extraInfo field
		 * @param extraInfo text to append
		 * @param sequence  new sequence number
		 */
		public void addExtraInfo(String extraInfo, int sequence)
		{
			// Appends continuation text and takes over its sequence number, so the entry reports
			// the latest sequence. For example, "sa_role;grant" plus ";x" gives "sa_role;grant;x".
			// Call normalizeExtraInfo only after the last append, because the split works on the
			// text as it is at that moment.
			_extrainfo += extraInfo;
			_sequence   = sequence;
		}

		/** 
		 * Some values could be separated by semicolons '; ' in the extraInfo field.
		 * This method parses and sets the indivitual fields. 
		 */
		public void normalizeExtraInfo()
		{
			// Null or blank text, and text without any ';', leave every ei field as it was. Such
			// text is exported only as the plain extraInfo value.
			if (StringUtil.isNullOrBlank(_extrainfo))
				return;
			
			if (_extrainfo.indexOf(';') == -1)
				return;
			
			// String.split drops trailing empty strings. For example, "sa_role;grant;;;" gives
			// ["sa_role","grant"], so only roles and subCommand are set, and both are trimmed.
			String[] ei = _extrainfo.split(";");
			
			// Parts beyond index 6 are ignored. Fields with no matching part keep their earlier
			// value, which is null on a new entry.
			for (int i=0; i<ei.length; i++)
			{
				if (i==0) _ei_fld_roles            = ei[i].trim();
				if (i==1) _ei_fld_subCommand       = ei[i].trim();
				if (i==2) _ei_fld_previousValue    = ei[i].trim();
				if (i==3) _ei_fld_currentValue     = ei[i].trim();
				if (i==4) _ei_fld_otherInfo        = ei[i].trim();
				if (i==5) _ei_fld_proxyInfo        = ei[i].trim();
				if (i==6) _ei_fld_principalInfo    = ei[i].trim();
			}
			
			
			// For CONFIG events (event 154)
			// otherInfo   : ^1area^2type^3target^4element^5oldvalue^6newvalue^7mode^8instanceid^9
			if (_event == 154)
			{
				// With fewer than five parts, otherInfo is null. substringBetween then returns
				// null, so no configuration field is set or written.
				String cfgField = _ei_fld_otherInfo;

				// Each value is the text between consecutive markers. For example,
				// "^1A^2B^3C^4D^5E^6F^7G^8H^9" gives area "A", type "B" and so on up to instanceid
				// "H". If a marker is missing, the fields that depend on it are null.
				_ei_cfg_area       = StringUtils.substringBetween(cfgField, "^1", "^2");
				_ei_cfg_type       = StringUtils.substringBetween(cfgField, "^2", "^3");
				_ei_cfg_target     = StringUtils.substringBetween(cfgField, "^3", "^4");
				_ei_cfg_element    = StringUtils.substringBetween(cfgField, "^4", "^5");
				_ei_cfg_oldvalue   = StringUtils.substringBetween(cfgField, "^5", "^6");
				_ei_cfg_newvalue   = StringUtils.substringBetween(cfgField, "^6", "^7");
				_ei_cfg_mode       = StringUtils.substringBetween(cfgField, "^7", "^8");
				_ei_cfg_instanceid = StringUtils.substringBetween(cfgField, "^8", "^9");
			}
		}
	}
}
