/*
 * Collector threads call add to put samples on an unbounded blocking queue; one thread, begun by
 * start, polls it and hands each sample to every writer in list order through beginOfSample,
 * saveSample, saveRecord for each record, and endOfSample. stop clears the running flag and waits
 * until that thread has emptied the queue. The same loop logs each writer's statistics once per
 * interval.
 */
package sek.ase.auditor.wqs;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.collectors.records.AuditRecord;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.wqs.consumers.IWriterConsumer;

/**
 * Hands each sample that the collectors add to every writer, on its own thread.
 */
public class WriterQueue
implements Runnable
{
	private static Logger _logger = LogManager.getLogger();

	public static final String PROPKEY_sizeWarningThreshold   = "WriterQueue.sizeWarning.threshold";
	public static final int    DEFAULT_sizeWarningThreshold   = 100;

	public static final String PROPKEY_statisticsIntervalSec  = "WriterQueue.statistics.interval.seconds";
	public static final int    DEFAULT_statisticsIntervalSec  = 300;

	/**
	 * Unbounded, so add never blocks a collector; the size warning is the only check on growth.
	 */
	private BlockingQueue<WriterQueueContainer> _queue = new LinkedBlockingQueue<>();
	private List<IWriterConsumer> _writers;
	private int                   _sizeWarningThreshold;
	private long                  _statisticsIntervalMs;
	private long                  _lastStatisticsTime = System.currentTimeMillis();

	private Thread                _thread;
	private volatile boolean      _running;

	public WriterQueue(Configuration conf, List<IWriterConsumer> writers)
	{
		_writers              = writers;
		_sizeWarningThreshold = conf.getIntProperty(PROPKEY_sizeWarningThreshold, DEFAULT_sizeWarningThreshold);
		_statisticsIntervalMs = conf.getIntProperty(PROPKEY_statisticsIntervalSec, DEFAULT_statisticsIntervalSec) * 1000L;
	}

	public void add(WriterQueueContainer cont)
	{
		_queue.add(cont);

		int size = _queue.size();
		// Warns on every add while above the threshold: with the default 100, the 101st waiting
		// sample and each one after it log again.
		if (size > _sizeWarningThreshold)
		{
			_logger.warn("The writer queue holds " + size + " samples, which is above the threshold of " + _sizeWarningThreshold + ". Config: " + PROPKEY_sizeWarningThreshold);
			for (IWriterConsumer writer : _writers)
				writer.queueSizeWarning(size, _sizeWarningThreshold);
		}
	}

	public void start()
	{
		_running = true;
		_thread = new Thread(this, "WriterQueue");
		_thread.start();
	}

	/** Hands on what the queue holds, then ends its thread. */
	public void stop()
	throws InterruptedException
	{
		_running = false;
		// Joins with no timeout and needs start first, since _thread is null before it.
		_thread.join();
	}

	@Override
	public void run()
	{
		_logger.info("Starting the writer queue with " + _writers.size() + " writer(s).");
		try
		{
			// The loop only ends once running is false and the queue is empty, so samples added
			// before the stop are still handed on.
			while (_running || ! _queue.isEmpty())
			{
				// The 100 ms timeout lets the loop recheck the running flag and the statistics
				// time even when no sample comes.
				WriterQueueContainer cont = _queue.poll(100, TimeUnit.MILLISECONDS);
				if (cont != null)
					dispatch(cont);

				if (System.currentTimeMillis() - _lastStatisticsTime >= _statisticsIntervalMs)
				{
					for (IWriterConsumer writer : _writers)
						_logger.info("STATISTICS[" + writer.getName() + "]: " + writer.getStatistics());
					_lastStatisticsTime = System.currentTimeMillis();
				}
			}
		}
		catch (InterruptedException ex)
		{
			_logger.info("The writer queue was interrupted, " + _queue.size() + " samples are not handed on.");
		}
		_logger.info("Ending the writer queue.");
	}

	private void dispatch(WriterQueueContainer cont)
	{
		for (IWriterConsumer writer : _writers)
		{
			boolean caughtErrors = false;
			try
			{
				writer.beginOfSample(cont);
				writer.saveSample(cont);
				for (AuditRecord record : cont.getRecords())
					writer.saveRecord(record);
			}
			catch (RuntimeException ex)
			{
				caughtErrors = true;
				_logger.error("Writer '" + writer.getName() + "' failed to save a sample. Caught: " + ex, ex);
			}
			// Called for each writer, with caughtErrors telling it whether its save of this sample
			// failed.
			writer.endOfSample(cont, caughtErrors);
		}
	}
}
