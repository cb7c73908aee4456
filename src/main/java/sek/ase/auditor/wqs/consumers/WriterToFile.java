/*
 * Saves each audit record as its own JSON file. saveRecord only adds the record to an unbounded
 * queue. startServices starts the configured number of daemon FileSaver threads; each one takes
 * records off the queue, builds the JSON with AuditRecord.createJson, and writes one file into the
 * save directory. Shared counters track saved and failed files. init has to run before
 * startServices, because the thread count and directory come from the configuration, and the
 * sample hooks do nothing.
 */
package sek.ase.auditor.wqs.consumers;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.Version;
import sek.ase.auditor.collectors.records.AuditRecord;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.utils.StringUtil;
import sek.ase.auditor.utils.TimeUtils;
import sek.ase.auditor.wqs.WriterQueueContainer;
import sek.ase.auditor.wqs.WriterQueueStatistics;

public class WriterToFile 
implements IWriterConsumer, Runnable
{
	private static Logger _logger  = LogManager.getLogger();

	public static final String  PROPKEY_saveThreadCount  = "WriterToFile.saveThreadCount";
	public static final int     DEFAULT_saveThreadCount  = 1;
	
	public static final String  PROPKEY_saveDir          = "WriterToFile.saveDir";
	/**
	 * Built from java.io.tmpdir followed directly by the application name and "/WriterToFile".
	 * init still rejects it unless the directory exists.
	 */
	public static final String  DEFAULT_saveDir          = System.getProperty("java.io.tmpdir") + Version.getAppName() + "/WriterToFile";

	public static final String  PROPKEY_jsonPrettyPrint  = "WriterToFile.json.prettyPrint";
	public static final boolean DEFAULT_jsonPrettyPrint  = true;


	private String  _saveDir          = DEFAULT_saveDir;
	private boolean _jsonPrettyPrint  = DEFAULT_jsonPrettyPrint;
	
	private Configuration _conf;
	/**
	 * Stays 0 until init runs, so a startServices call made before init starts no savers.
	 */
	private int           _threadCount;
	
	/**
	 * Filled by startServices and walked by stopServices. It is never cleared, so a second start
	 * adds more savers to the list.
	 */
	private List<FileSaver> _writers  = new ArrayList<>();

	/**
	 * One instance is shared by all savers, which is why its counters are atomic.
	 */
	WriterQueueStatisticsLocal _stats = new WriterQueueStatisticsLocal();
	
	/**
	 * Shared by every saver. take removes a record, so each queued record is written by only one
	 * saver, and a record queued twice produces two files.
	 */
	private BlockingQueue<AuditRecord> _auditRecordQueue  = new LinkedBlockingQueue<>();

	/**
	 * Checks run in this order: thread count, blank directory, missing directory, then a real test
	 * write. The first check that fails throws, so startServices is never reached with a bad
	 * configuration.
	 */
	@Override
	public void init(Configuration conf) throws Exception
	{
		_conf       = conf;
		_saveDir    = _conf.getProperty       (PROPKEY_saveDir, DEFAULT_saveDir);
		_jsonPrettyPrint = _conf.getBooleanProperty(PROPKEY_jsonPrettyPrint, DEFAULT_jsonPrettyPrint );
		_threadCount= _conf.getIntProperty    (PROPKEY_saveThreadCount, DEFAULT_saveThreadCount);
		
		// For example, a configured thread count of 0 or -1 stops init here.
		if (_threadCount <= 0)
			throw new Exception("Number of threads cant be " + _threadCount + ". Change this to be 1 or above. Config: "+PROPKEY_saveThreadCount+" = "+DEFAULT_saveThreadCount );
		
		if (StringUtil.isNullOrBlank(_saveDir))
			throw new Exception("Save Dir cant be empty. Config: "+PROPKEY_saveDir+" = /full/path/to/save/dir" );
		
		File f = new File(_saveDir);
		if ( ! f.exists() )
			throw new Exception("Save Directory '" + f + "' does NOT exist. Please create it.");

		// test writing a file
		File tmpFileName = new File(_saveDir, "dummyFile.deleteme");

		try
		{
			FileUtils.writeStringToFile(tmpFileName, "Test String", StandardCharsets.UTF_8);	
		}		
		catch (IOException ex)
		{
			throw new Exception("Problems writing a test file in directory '" + f + "'. Caught:" + ex, ex);
		}
		finally
		{
			// The probe file is deleted in finally, so it does not stay behind whether or not the
			// write succeeded.
			tmpFileName.delete();
		}
	}

	@Override
	public void close()
	{
	}

	@Override
	public Configuration getConfig()
	{
		return _conf;
	}

	@Override
	public String getConfigStr()
	{
		// Returns no text; printConfig logs the settings instead.
		return "";
	}

	@Override
	public void printConfig()
	{
		int len = 40;

		_logger.info("Configuration for '" + getName() + "', with full class name '" + getClass().getName() + "'.");
		_logger.info("                   " + StringUtil.left(PROPKEY_saveDir        , len) + " = " + _saveDir);
		_logger.info("                   " + StringUtil.left(PROPKEY_jsonPrettyPrint, len) + " = " + _jsonPrettyPrint);
		_logger.info("                   " + StringUtil.left(PROPKEY_saveThreadCount, len) + " = " + _threadCount);
	}

	/**
	 * These sample hooks do nothing; records only arrive one at a time through saveRecord.
	 */
	@Override public void beginOfSample(WriterQueueContainer cont) {}
	@Override public void saveSample(WriterQueueContainer cont) {}

	@Override 
	public void saveRecord(AuditRecord ar)
	{
		// add on an unbounded LinkedBlockingQueue does not block. Records queued before
		// startServices wait there until the savers start.
		_auditRecordQueue.add(ar);
	}

	
	@Override public void endOfSample(WriterQueueContainer cont, boolean caughtErrors) {} 
	

	@Override
	public void startServices() throws Exception
	{
		_logger.info("Starting " + _threadCount + " FileSaver(s).");

		// Indexes 0 to n-1 are passed, and FileSaver adds 1. With a thread count of 2, the threads
		// are named FileSaver-1 and FileSaver-2.
		for (int i = 0; i < _threadCount; i++)
		{
			FileSaver fs = new FileSaver(this, i);
			fs.start();
			_writers.add(fs);
		}
	}

	@Override
	public void stopServices(int maxWaitTimeInMs)
	{
		_logger.info("Stopping " + _writers.size() + " FileSaver(s).");
		// All savers are interrupted first and joined afterwards, so they stop in parallel. join
		// waits at most maxWaitTimeInMs for each saver (0 waits without a limit), as a collector's
		// stop does. Records still queued when the savers end are not written.
		for (FileSaver writer : _writers)
		{
			writer.stop();
		}
		for (FileSaver writer : _writers)
		{
			try 
			{ 
				writer._thread.join(maxWaitTimeInMs); 
			}
			catch (InterruptedException ignored) {}
		}
		_logger.info("Done Stopping " + _writers.size() + " FileSaver(s).");
	}
	

	@Override
	public String getName()
	{
		return this.getClass().getSimpleName();
	}

	@Override
	public void queueSizeWarning(int queueSize, int thresholdSize) {}

	@Override
	public WriterQueueStatistics getStatistics()
	{
		return _stats;
	}

	/**
	 * Does nothing. The reported deltas move forward only when the statistics object's toString is
	 * called.
	 */
	@Override
	public void resetStatistics()
	{
	}

	/**
	 * Does nothing; the work runs in the FileSaver threads, not in this Runnable.
	 */
	@Override
	public void run()
	{
	}

	
	//--------------------------------------------------------------------------------------------
	//-- Statistics: saved and failed file counts
	//--------------------------------------------------------------------------------------------
	private static class WriterQueueStatisticsLocal extends WriterQueueStatistics
	{
		private AtomicLong _totalSaveCount   = new AtomicLong();
		private AtomicLong _totalFailCount   = new AtomicLong();

		/**
		 * Snapshots taken at the previous toString call, so each call reports the change since the
		 * last one.
		 */
		private long _lastTotalSaveCount = 0;
		private long _lastTotalFailCount = 0;

		public long incrementSaveCount() { return _totalSaveCount.incrementAndGet(); }
		public long incrementFailCount() { return _totalFailCount.incrementAndGet(); }

		@Override
		public String toString()
		{
			long tmpTotalSaveCount   = _totalSaveCount.get();
			long tmpTotalFailCount   = _totalFailCount.get();

			long diffTotalSaveCount   = tmpTotalSaveCount - _lastTotalSaveCount;
			long diffTotalFailCount   = tmpTotalFailCount - _lastTotalFailCount;

			// toString changes state: two calls in a row report a delta of 0 on the second call.
			_lastTotalSaveCount = tmpTotalSaveCount;
			_lastTotalFailCount = tmpTotalFailCount;

			// For example, if 10 saves had been seen at the last call and 15 now, the text shows
			// 15 with (5).
			return "totalSendCount=" + _totalSaveCount + " ("+ diffTotalSaveCount +"), totalFailCount="+_totalFailCount+" (" + diffTotalFailCount + ")";
		}
	}
	
	
	//--------------------------------------------------------------------------------------------
	//-- Thread: FileSaver - takes records from the queue and saves them as JSON files
	//--------------------------------------------------------------------------------------------
	private static class FileSaver 
	implements Runnable
	{
		/**
		 * Stays null until start() runs, so calling stop() before that does nothing.
		 */
		private Thread _thread;
		private WriterToFile _parent;

		private int     _id;
		/**
		 * Set true when the thread begins and set false only in the InterruptedException handler,
		 * which ends the loop.
		 */
		private boolean _running;

		public String getName()
		{
			return "FileSaver-" + _id;
		}

		public FileSaver(WriterToFile parent, int id)
		{
			_parent   = parent;
			_id       = id + 1;
		}

		public void start()
		{
			_thread = new Thread(this, getName());
			// Daemon threads do not keep the JVM alive, so records still queued or being written
			// at exit can be lost.
			_thread.setDaemon(true);
			_thread.start();
		}

		public void stop()
		{
			// The interrupt wakes a saver blocked in take with an InterruptedException. If the
			// saver is busy writing instead, the interrupt flag stays set and the next take throws
			// at once.
			if (_thread != null)
				_thread.interrupt();
		}
		public boolean isRunning()
		{
			return _running;
		}

		@Override
		public void run()
		{
			_running = true;

			_logger.info("Starting Thread for: " + getName());

			while(_running)
			{
				try
				{
					AuditRecord auditRecord = _parent._auditRecordQueue.take();

					// Empty records are skipped without writing a file or changing any counter.
					if (auditRecord == null || auditRecord.isEmpty())
						continue;

					// If Included
					if ( isIncluded(auditRecord) )
					{
						if ( ! isRunning() )
						{
							_logger.info("The service is about to stop, discarding a consume(AuditRecord) queue entry.");
							continue;
						}

						consume(auditRecord);
					}
				}
				catch (InterruptedException ex)
				{
					_logger.info("Received 'InterruptedException' in '"+getName()+"', time to stop...");
					_running = false;
				}
				catch (Throwable t)
				{
					_logger.error("Found some issue in '"+getName()+"', continuing with next message. Caught: " + t, t);
				}
			}
			_logger.info("Ending Thread for " + getName());
		}

		
		private boolean isIncluded(AuditRecord auditRecord)
		{
			// no filtering: every record is included
			return true;
		}

		private void consume(AuditRecord auditRecord)
		{
			try
			{
				// The whole JSON is built in memory before the file is written, so a serialization
				// error writes no file. A new factory and generator are created for every record.
				StringWriter sw = new StringWriter();
				JsonFactory jfactory = new JsonFactory();

				JsonGenerator gen  = jfactory.createGenerator(sw);
				if (_parent._jsonPrettyPrint)
					gen.setPrettyPrinter(new DefaultPrettyPrinter());
				
				// Jackson's writeObject needs a codec, so the mapper lets createJson write whole
				// objects through the generator.
				gen.setCodec(new ObjectMapper(jfactory));
				
				auditRecord.createJson(gen);

				// Closing flushes the generator's buffer into the StringWriter, so it has to
				// happen before sw.toString() or the text may be incomplete.
				gen.close();

				String jsonStr = sw.toString();

				String ts = TimeUtils.getCurrentTimeForFileNameYmdHmsMs();
				long nanoTs = System.nanoTime();
				// The name is the saver name plus a wall-clock timestamp and System.nanoTime, for
				// example "FileSaver-1.<ts>.<nano>.json". The saver prefix keeps different threads
				// apart, and nanoTime separates files that one saver writes within the same
				// timestamp.
				File fileName = new File(_parent._saveDir, getName() + "." + ts + "." + nanoTs + ".json");
				FileUtils.writeStringToFile(fileName, jsonStr, StandardCharsets.UTF_8);
				
				_logger.info(getName()+": Saved JSON content to file '" + fileName + "'.");
				
				// Counted only after the file write has returned without an exception.
				_parent._stats.incrementSaveCount();
			}
			catch (IOException ex)
			{
				// The failed record is logged and counted, and it is not put back on the queue.
				_logger.error("Problems saving JSON message to File.", ex);
				_parent._stats.incrementFailCount();
			}
		}
	}
}
