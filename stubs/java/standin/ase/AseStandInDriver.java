/*
 * STAND-IN for a Sybase ASE server, for tests and the README's stand-in start only; never part of
 * the program. A JDBC driver for URLs 'jdbc:asestandin:<data folder>' that answers the statements
 * the auditor sends from tab-separated files in the data folder (see AseStandInSql).
 */
package standin.ase;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class AseStandInDriver
implements Driver
{
	public static final String URL_PREFIX = "jdbc:asestandin:";

	private static final Map<String, AseStandInSql> _servers = new ConcurrentHashMap<>();

	static
	{
		try
		{
			DriverManager.registerDriver(new AseStandInDriver());
		}
		catch (SQLException ex)
		{
			throw new ExceptionInInitializerError(ex);
		}
	}

	@Override
	public boolean acceptsURL(String url)
	{
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public Connection connect(String url, Properties info)
	throws SQLException
	{
		if ( ! acceptsURL(url) )
			return null;
		AseStandInSql server = _servers.computeIfAbsent(url.substring(URL_PREFIX.length()), AseStandInSql::new);
		return proxy(Connection.class, new ConnectionHandler(server, server.newSession(info.getProperty("user"))));
	}

	@Override public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
	@Override public int     getMajorVersion() { return 1; }
	@Override public int     getMinorVersion() { return 0; }
	@Override public boolean jdbcCompliant()   { return false; }
	@Override public Logger  getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }

	static <T> T proxy(Class<T> type, InvocationHandler handler)
	{
		return type.cast(Proxy.newProxyInstance(AseStandInDriver.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/** Answers the Object methods of a proxy; others go to call(), which knows the called members only. */
	abstract static class Handler
	implements InvocationHandler
	{
		boolean _closed;

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable
		{
			switch (method.getName())
			{
			case "toString":      return getClass().getSimpleName() + "@" + System.identityHashCode(proxy);
			case "hashCode":      return System.identityHashCode(proxy);
			case "equals":        return proxy == args[0];
			case "close":         _closed = true; return null;
			case "isClosed":      return _closed;
			case "getWarnings":   return null;
			case "clearWarnings": return null;
			}
			return call(method.getName(), args == null ? new Object[0] : args);
		}

		abstract Object call(String name, Object[] args) throws SQLException;
	}

	static class ConnectionHandler
	extends Handler
	{
		AseStandInSql         _server;
		AseStandInSql.Session _session;

		ConnectionHandler(AseStandInSql server, AseStandInSql.Session session)
		{
			_server  = server;
			_session = session;
		}

		@Override
		Object call(String name, Object[] args)
		throws SQLException
		{
			switch (name)
			{
			case "createStatement":  return proxy(CallableStatement.class, new StatementHandler(this, null));
			case "prepareStatement": return proxy(CallableStatement.class, new StatementHandler(this, (String) args[0]));
			case "prepareCall":      return proxy(CallableStatement.class, new StatementHandler(this, (String) args[0]));
			case "setCatalog":       _session._catalog = (String) args[0]; return null;
			case "getCatalog":       return _session._catalog;
			}
			throw new UnsupportedOperationException("ASE stand-in: Connection." + name);
		}
	}

	/** One handler for Statement, PreparedStatement and CallableStatement. */
	static class StatementHandler
	extends Handler
	{
		ConnectionHandler        _conn;
		String                   _sql;
		Map<Integer, Object>     _params = new HashMap<>();
		AseStandInSql.ResultRows _result;

		StatementHandler(ConnectionHandler conn, String sql)
		{
			_conn = conn;
			_sql  = sql;
		}

		AseStandInSql.ResultRows run(String sql)
		throws SQLException
		{
			// Only the connection's closed flag is checked, so a statement or result set whose own
			// close was called still answers, where JDBC throws an SQLException.
			if (_conn._closed)
				throw new SQLException("ASE stand-in: the connection is closed.", "08003");
			List<Object> params = new ArrayList<>();
			for (int i = 1; i <= _params.size(); i++)
				params.add(_params.get(i));
			return _conn._server.execute(_conn._session, sql, params);
		}

		@Override
		Object call(String name, Object[] args)
		throws SQLException
		{
			switch (name)
			{
			// The timeout is ignored here; a JDBC driver would cancel a statement that runs longer
			// than the given seconds.
			case "setQueryTimeout":      return null;
			case "registerOutParameter": return null;
			case "setString":
			case "setInt":
			case "setObject":            _params.put((Integer) args[0], args[1]); return null;
			case "executeQuery":         return resultSet(run(args.length == 0 ? _sql : (String) args[0]));
			// Always 0 in this stub, where JDBC's executeUpdate gives the number of rows changed.
			case "executeUpdate":        run(args.length == 0 ? _sql : (String) args[0]); return 0;
			case "execute":              _result = run(args.length == 0 ? _sql : (String) args[0]); return _result != null;
			case "getResultSet":         return _result == null ? null : resultSet(_result);
			// Always false, and it drops the current result, so a statement gives at most one
			// result set, where a JDBC statement may give several in turn.
			case "getMoreResults":       _result = null; return false;
			// Always -1, which in JDBC means there is no update count, even after an update that
			// changed rows.
			case "getUpdateCount":       return -1;
			case "getInt":               return 0; // the return status of a procedure
			}
			throw new UnsupportedOperationException("ASE stand-in: Statement." + name);
		}
	}

	static Object resultSet(AseStandInSql.ResultRows rows)
	{
		return proxy(java.sql.ResultSet.class, new ResultSetHandler(rows));
	}

	static class ResultSetHandler
	extends Handler
	{
		AseStandInSql.ResultRows _rows;
		int                      _row = -1;

		ResultSetHandler(AseStandInSql.ResultRows rows)
		{
			_rows = rows;
		}

		@Override
		Object call(String name, Object[] args)
		throws SQLException
		{
			if (name.equals("next"))
				return ++_row < _rows._values.size();
			if (name.equals("getMetaData"))
				return proxy(java.sql.ResultSetMetaData.class, new Handler()
				{
					@Override
					Object call(String name, Object[] args)
					{
						if (name.equals("getColumnCount"))
							return _rows._labels.size();
						if (name.equals("getColumnLabel") || name.equals("getColumnName"))
							return _rows._labels.get((Integer) args[0] - 1);
						throw new UnsupportedOperationException("ASE stand-in: ResultSetMetaData." + name);
					}
				});

			String val = _rows._values.get(_row).get((Integer) args[0] - 1);
			switch (name)
			{
			case "getString":    return val;
			case "getInt":       return val == null ? 0  : Integer.parseInt(val.trim());
			case "getLong":      return val == null ? 0L : Long.parseLong(val.trim());
			case "getTimestamp": return val == null ? null : java.sql.Timestamp.valueOf(val.trim());
			case "getBytes":     return val == null ? null : hexToBytes(val.trim());
			}
			throw new UnsupportedOperationException("ASE stand-in: ResultSet." + name);
		}
	}

	/** '0x0a1b...' as bytes */
	static byte[] hexToBytes(String hex)
	{
		String digits = hex.startsWith("0x") ? hex.substring(2) : hex;
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
