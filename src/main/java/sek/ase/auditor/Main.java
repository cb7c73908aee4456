/*
 * Reads the properties file named by the only argument into the combined configuration, starts
 * each writer, then the writer queue over them, then each collector on its own thread with that
 * queue. A shutdown hook stops the collectors, then the queue, then the writers; any startup
 * failure logs a message and exits with 1.
 */
package sek.ase.auditor;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sek.ase.auditor.collectors.SybAbstractCollector;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.wqs.WriterQueue;
import sek.ase.auditor.wqs.consumers.IWriterConsumer;

/**
 * Starts the auditor from a properties file: the writers, the writer queue and the collectors,
 * which sample until the program is stopped (Ctrl-C or SIGTERM).
 */
public class Main
{
	private static Logger _logger = LogManager.getLogger();

	public static final String PROPKEY_writerClasses        = "Main.writer.classes";
	public static final String DEFAULT_writerClasses        = "sek.ase.auditor.wqs.consumers.WriterToFile";

	public static final String PROPKEY_collectorClasses     = "Main.collector.classes";
	/**
	 * A null default becomes an empty class list in classNames, so with no such key no collector
	 * runs.
	 */
	public static final String DEFAULT_collectorClasses     = null;

	public static final String PROPKEY_stopMaxWaitMs        = "Main.stop.maxWaitMs";
	public static final int    DEFAULT_stopMaxWaitMs        = 10000;

	public static void main(String[] args)
	{
		if (args.length != 1)
			exit("Usage: java " + Main.class.getName() + " <config.properties>");

		// Loading into the shared instance lets classes that call getCombinedConfiguration
		// themselves see the file's keys.
		Configuration conf = Configuration.getCombinedConfiguration();
		try (Reader reader = Files.newBufferedReader(Path.of(args[0])))
		{
			conf.load(reader);
		}
		catch (IOException ex)
		{
			exit("Can't read the config file '" + args[0] + "'. Caught: " + ex);
		}

		List<IWriterConsumer> writers = new ArrayList<>();
		for (String className : classNames(conf, PROPKEY_writerClasses, DEFAULT_writerClasses))
		{
			try
			{
				// Needs a no-argument constructor; a class that is not an IWriterConsumer fails in
				// asSubclass and lands in the catch below.
				IWriterConsumer writer = Class.forName(className).asSubclass(IWriterConsumer.class).getDeclaredConstructor().newInstance();
				writer.init(conf);
				writer.printConfig();
				writer.startServices();
				writers.add(writer);
			}
			catch (Exception ex)
			{
				exit("Can't start the writer '" + className + "' (" + PROPKEY_writerClasses + "). Caught: " + ex);
			}
		}

		WriterQueue writerQueue = new WriterQueue(conf, writers);
		writerQueue.start();

		List<SybAbstractCollector> collectors = new ArrayList<>();
		for (String className : classNames(conf, PROPKEY_collectorClasses, DEFAULT_collectorClasses))
		{
			try
			{
				SybAbstractCollector collector = Class.forName(className).asSubclass(SybAbstractCollector.class).getDeclaredConstructor().newInstance();
				collector.init(conf);
				// The queue is set before the collector's thread starts, since run adds each
				// sample to it.
				collector.setWriterQueue(writerQueue);
				collectors.add(collector);
			}
			catch (Exception ex)
			{
				exit("Can't create the collector '" + className + "' (" + PROPKEY_collectorClasses + "). Caught: " + ex);
			}
		}

		int maxWaitMs = conf.getIntProperty(PROPKEY_stopMaxWaitMs, DEFAULT_stopMaxWaitMs);
		// Registered after the last exit call of startup, so a failed start ends without running
		// this stop.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(collectors, writerQueue, writers, maxWaitMs), "ShutdownHook"));

		for (SybAbstractCollector collector : collectors)
			new Thread(collector, collector.getName()).start();
	}

	/**
	 * Collectors are stopped first so nothing more is added, then the queue drains what it holds,
	 * and only then are the writers closed; an interrupt skips the rest of the first two steps,
	 * but the writers are still closed.
	 */
	private static void stop(List<SybAbstractCollector> collectors, WriterQueue writerQueue, List<IWriterConsumer> writers, int maxWaitMs)
	{
		_logger.info("Stopping " + collectors.size() + " collector(s) and " + writers.size() + " writer(s).");
		try
		{
			for (SybAbstractCollector collector : collectors)
				collector.stop(maxWaitMs);
			writerQueue.stop();
		}
		catch (InterruptedException ex)
		{
			_logger.warn("Interrupted while stopping.");
		}
		for (IWriterConsumer writer : writers)
		{
			writer.stopServices(maxWaitMs);
			writer.close();
		}
		_logger.info("Stopped.");
		LogManager.shutdown();
	}

	/**
	 * Splits the comma list, trims each name and drops blanks: "a.B, ,c.D" gives [a.B, c.D], and a
	 * null default gives an empty list.
	 */
	private static List<String> classNames(Configuration conf, String key, String defaultValue)
	{
		List<String> list = new ArrayList<>();
		for (String name : conf.getProperty(key, defaultValue == null ? "" : defaultValue).split(","))
		{
			if ( ! name.isBlank() )
				list.add(name.trim());
		}
		return list;
	}

	private static void exit(String message)
	{
		_logger.error(message);
		System.exit(1);
	}
}
