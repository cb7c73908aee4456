/*
 * Checks that WriterQueue hands one sample to each of two writers and goes on after one of them
 * fails. The writer helper builds an IWriterConsumer proxy that logs each call by method name and
 * can throw on saveRecord.
 */
package sek.ase.auditor.wqs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import sek.ase.auditor.collectors.records.AuditRecordSybAuditTest;
import sek.ase.auditor.utils.Configuration;
import sek.ase.auditor.wqs.consumers.IWriterConsumer;

class WriterQueueTest
{
	/** A writer that records the calls it gets, and may fail on each record. */
	static IWriterConsumer writer(List<String> calls, boolean failOnRecord)
	{
		return (IWriterConsumer) Proxy.newProxyInstance(IWriterConsumer.class.getClassLoader(), new Class<?>[] { IWriterConsumer.class }, (proxy, method, args) ->
		{
			if (method.getName().equals("getName"))
				return "writer";
			calls.add(method.getName() + (method.getName().equals("endOfSample") ? "(" + args[1] + ")" : ""));
			if (failOnRecord && method.getName().equals("saveRecord"))
				throw new IllegalStateException("disk full");
			return null;
		});
	}

	@Test
	void eachWriterGetsTheWholeSampleAndAFailingOneIsToldSo() throws Exception
	{
		List<String> good = Collections.synchronizedList(new ArrayList<>());
		List<String> failing = Collections.synchronizedList(new ArrayList<>());
		Configuration conf = new Configuration();
		// With a threshold of 0, a queue holding one sample is over it, so each writer first gets
		// queueSizeWarning.
		conf.setProperty(WriterQueue.PROPKEY_sizeWarningThreshold, "0");
		WriterQueue queue = new WriterQueue(conf, List.of(writer(failing, true), writer(good, false)));

		WriterQueueContainer cont = new WriterQueueContainer(new WriterQueueContainer.HeaderInfo(new Timestamp(0), "ASE", "host"));
		cont.add(AuditRecordSybAuditTest.record(1, "a"));
		cont.add(AuditRecordSybAuditTest.record(2, "b"));
		queue.add(cont);
		// The sample is queued before start and stop follows at once, yet both writers get it in
		// full, so stop lets the queue drain.
		queue.start();
		queue.stop();

		assertEquals(List.of("queueSizeWarning", "beginOfSample", "saveSample", "saveRecord", "saveRecord", "endOfSample(false)"), good);
		// After its first saveRecord throws, the failing writer gets no second record but still
		// gets endOfSample, with true where the good writer gets false.
		assertEquals(List.of("queueSizeWarning", "beginOfSample", "saveSample", "saveRecord", "endOfSample(true)"), failing);
	}
}
