/*
 * Checks that SybSysProcessesCache still answers for a cached process from another thread while a
 * refresh is reading sysprocesses.
 */
package sek.ase.auditor.collectors;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sek.ase.auditor.utils.Configuration;

class SybSysProcessesCacheTest
{
	@TempDir
	Path _dir;

	/** The object, and the statements and result sets it gives, run onNext at each ResultSet.next(). */
	static <T> T hook(Class<T> type, Object target, Callable<?> onNext)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
		{
			if (method.getName().equals("next"))
				onNext.call();
			Object result = method.invoke(target, args);
			// Statements and result sets returned through the proxy are wrapped in turn, so next()
			// on the refresh's result set reaches onNext.
			return result instanceof Statement ? hook(Statement.class, result, onNext) : result instanceof ResultSet ? hook(ResultSet.class, result, onNext) : result;
		}));
	}

	@Test
	void aReaderInAnotherThreadFindsAnExistingProcessWhileTheCacheIsRefreshed() throws Exception
	{
		new StandInData(_dir);
		Connection conn = DriverManager.getConnection("jdbc:asestandin:" + _dir, "auditor", "");
		// The test relies on the cache taking its time-to-live when built: this instance keeps its
		// rows for an hour, while -1 is restored for other tests.
		Configuration.getCombinedConfiguration().setProperty(SybSysProcessesCache.PROPKEY_cacheTimeToLiveInSec, "3600");
		SybSysProcessesCache cache = new SybSysProcessesCache();
		Configuration.getCombinedConfiguration().setProperty(SybSysProcessesCache.PROPKEY_cacheTimeToLiveInSec, "-1");
		assertTrue(cache.exists(conn, 17, 1114129));

		// a process that is not cached makes a refresh, while another thread asks for process 17
		ExecutorService reader = Executors.newSingleThreadExecutor();
		List<Boolean> seen = new ArrayList<>();
		// Spid 99 is not cached, so getRecord refreshes. At each next() the callback waits for the
		// reader's exists call, which would hang if a lock were held for the whole refresh, and
		// would answer false if the cache were emptied before reloading.
		assertNull(cache.getRecord(hook(Connection.class, conn, () -> seen.add(reader.submit(() -> cache.exists(conn, 17, 1114129)).get())), 99, 1));
		reader.shutdown();

		assertFalse(seen.isEmpty());
		assertFalse(seen.contains(false), seen.toString());
	}
}
