/*
 * Holds one sample's header and the records a collector adds to it. getRecords returns the list
 * itself, so the collector's emptiness check and the writer queue's dispatch see the records as
 * they were added.
 */
package sek.ase.auditor.wqs;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import sek.ase.auditor.collectors.records.AuditRecord;

/**
 * The records of one sample, with the header that says when and from which server they came.
 */
public class WriterQueueContainer
{
	private HeaderInfo        _headerInfo;
	private List<AuditRecord> _records = new ArrayList<>();

	public WriterQueueContainer(HeaderInfo headerInfo)
	{
		_headerInfo = headerInfo;
	}

	public void add(AuditRecord auditRecord)
	{
		_records.add(auditRecord);
	}

	public HeaderInfo getHeaderInfo()
	{
		return _headerInfo;
	}

	public List<AuditRecord> getRecords()
	{
		return _records;
	}

	/**
	 * Set only through the constructor, with no setters, so a header does not change after it is
	 * built.
	 */
	public static class HeaderInfo
	{
		private Timestamp _sampleTime;
		private String    _serverName;
		private String    _hostName;

		public HeaderInfo(Timestamp sampleTime, String serverName, String hostName)
		{
			_sampleTime = sampleTime;
			_serverName = serverName;
			_hostName   = hostName;
		}

		public Timestamp getSampleTime() { return _sampleTime; }
		public String    getServerName() { return _serverName; }
		public String    getHostName()   { return _hostName; }
	}
}
