/*
 * Contract for a writer consumer. It covers configuration through init and the config getters,
 * per-sample hooks and single-record saving, service start and stop with a bounded wait, a
 * queue-size warning hook, and statistics reading and resetting. WriterToFile reads its settings
 * in init, and startServices depends on them.
 */
package sek.ase.auditor.wqs.consumers;

import sek.ase.auditor.collectors.records.AuditRecord;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.wqs.WriterQueueContainer;
import sek.ase.auditor.wqs.WriterQueueStatistics;

public interface IWriterConsumer
{
	void init(Configuration conf) throws Exception;
	void close();

	Configuration getConfig();
	String        getConfigStr();
	void          printConfig();

	public void beginOfSample(WriterQueueContainer cont);
	public void saveSample   (WriterQueueContainer cont);
	/**
	 * WriterToFile only queues the record here; its saver threads do the writing later.
	 */
	public void saveRecord   (AuditRecord auditRecord);
	public void endOfSample  (WriterQueueContainer cont, boolean caughtErrors);

	public void startServices() throws Exception;
	/**
	 * WriterToFile passes maxWaitTimeInMs to Thread.join for each saver thread, and 0 means no
	 * limit.
	 */
	public void stopServices(int maxWaitTimeInMs);
	
	public String getName();
	
	public void queueSizeWarning(int queueSize, int thresholdSize);

	/** Get Queue statistics: total: sent, saved, any errors ... */
	public WriterQueueStatistics getStatistics();

	/** Reset current Queue statistics */
	public void resetStatistics();
}
