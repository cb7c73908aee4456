/*
 * STAND-IN for a Sybase ASE server, for tests and the README's stand-in start only; never part of
 * the program. Answers the statements of the auditor from tab-separated files in a data folder:
 * one file per table ('<table>.tsv', header line first, an empty field is NULL), read again at
 * every query. A header names the select item that its column answers: a column name, an alias
 * ('ServerLogin' of 'ServerLogin = suser_name(ServerUserID)') or the expression ('role_name(srid)').
 * A select without 'from' is answered from 'server.tsv'.
 */
package standin.ase;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AseStandInSql
{
	/** Tables that behave as ASE's pipes: each connection reads a row once. */
	static final List<String> PIPE_TABLES = List.of("monSysSQLText", "monSysStatement");

	/** What the procedure audit_collector returns, from sysaudits.tsv. */
	static final String AUDIT_COLLECTOR_ITEMS = "event_name, event, eventmod, spid, eventtime, sequence, suid, dbid, objid, xactid, loginname, dbname, objname, objowner, extrainfo, nodeid";

	private static final Pattern SELECT    = Pattern.compile("select\\s+(.+?)(?:\\s+from\\s+(.+?))?(?:\\s+where\\s+(.+?))?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern CALL      = Pattern.compile("\\{\\s*\\?\\s*=\\s*call\\s+(\\w+).*", Pattern.DOTALL);
	private static final Pattern CONDITION = Pattern.compile("(.+?)\\s*(!=|<>|=)\\s*(.+)", Pattern.DOTALL);
	private static final Pattern ALIAS     = Pattern.compile("(\\w+)\\s*=\\s*(.+)", Pattern.DOTALL);

	private Path _folder;
	private int  _nextSpid = 900;
	private int  _auditRowsReturned = 0;

	/** The batches that connections sent, per pipe table, after the rows of its file. */
	private Map<String, List<Map<String, String>>> _sentRows = new HashMap<>();

	AseStandInSql(String folder)
	{
		_folder = Path.of(folder);
		for (String table : PIPE_TABLES)
			_sentRows.put(table, new ArrayList<>());
	}

	/** One connection: its own spid, kpid, login, database and batch ids, and the pipe rows it has read. */
	static class Session
	{
		int    _spid;
		int    _kpid;
		String _login;
		String _catalog = "master";
		int    _lastBatchId;
		Map<String, int[]> _pipeRowsSeen = new HashMap<>(); // {file rows, sent rows}
	}

	static class ResultRows
	{
		List<String>       _labels = new ArrayList<>();
		List<List<String>> _values = new ArrayList<>();
	}

	synchronized Session newSession(String login)
	{
		Session session = new Session();
		session._spid  = _nextSpid++;
		session._kpid  = session._spid * 65536 + 1;
		session._login = login;
		return session;
	}

	/** Runs one batch: rows for a select or a procedure, null for anything else. */
	synchronized ResultRows execute(Session session, String sql, List<Object> params)
	throws SQLException
	{
		session._lastBatchId++;
		String text = sql.trim();

		Matcher call = CALL.matcher(text);
		if (call.matches())
			return callProcedure(session, call.group(1));

		Matcher select = SELECT.matcher(text);
		boolean isSelect = select.matches();
		if ( ! isSelect || select.group(2) == null )
			recordBatch(session, sql);

		if ( ! isSelect )
			return null;
		return select(session, select.group(1), select.group(2) == null ? "server" : select.group(2), select.group(3), params);
	}

	/** A batch that reads no table is recorded in the pipes as ASE records it. */
	private void recordBatch(Session session, String sql)
	{
		Map<String, String> text = new HashMap<>();
		text.put("SPID",            "" + session._spid);
		text.put("KPID",            "" + session._kpid);
		text.put("ServerLogin",     session._login);
		text.put("BatchID",         "" + session._lastBatchId);
		text.put("SequenceInBatch", "1");
		text.put("SQLText",         sql);
		_sentRows.get("monSysSQLText").add(text);

		Map<String, String> statement = new HashMap<>(text);
		statement.keySet().retainAll(List.of("SPID", "KPID", "BatchID"));
		_sentRows.get("monSysStatement").add(statement);
	}

	private ResultRows callProcedure(Session session, String name)
	throws SQLException
	{
		if ( ! name.equals("audit_collector") || ! "sybsecurity".equals(session._catalog) )
			throw new SQLException("Stored procedure '" + name + "' not found in database '" + session._catalog + "'.", "42000", 2812);

		List<Map<String, String>> rows = readTable("sysaudits");
		List<Map<String, String>> notReturned = new ArrayList<>(rows.subList(Math.min(_auditRowsReturned, rows.size()), rows.size()));
		_auditRowsReturned = rows.size();
		return project(splitItems(AUDIT_COLLECTOR_ITEMS), notReturned);
	}

	private ResultRows select(Session session, String itemList, String fromList, String where, List<Object> params)
	throws SQLException
	{
		// the cross product of the tables; a column is known by its name and by 'alias.name'
		List<Map<String, String>> rows = new ArrayList<>();
		rows.add(new HashMap<>());
		for (String table : fromList.split(","))
		{
			String[] nameAlias = table.trim().split("\\s+");
			List<Map<String, String>> product = new ArrayList<>();
			for (Map<String, String> tableRow : tableRows(session, nameAlias[0]))
			{
				for (Map<String, String> row : rows)
				{
					Map<String, String> joined = new HashMap<>(row);
					for (Map.Entry<String, String> col : tableRow.entrySet())
					{
						joined.put(col.getKey(), col.getValue());
						if (nameAlias.length > 1)
							joined.put(nameAlias[1] + "." + col.getKey(), col.getValue());
					}
					product.add(joined);
				}
			}
			rows = product;
		}

		if (where != null)
			rows.removeIf(row -> ! matches(row, where, params));

		List<String> items = splitItems(itemList);
		if (items.size() == 1 && items.get(0).replace(" ", "").equalsIgnoreCase("count(*)"))
		{
			ResultRows count = new ResultRows();
			count._labels.add(items.get(0));
			count._values.add(List.of("" + rows.size()));
			return count;
		}
		return project(items, rows);
	}

	/** The rows of a table; from a pipe only those the session has not read yet. */
	private List<Map<String, String>> tableRows(Session session, String tableName)
	throws SQLException
	{
		String table = tableName.substring(tableName.lastIndexOf('.') + 1);
		List<Map<String, String>> rows = readTable(table);
		if ( ! PIPE_TABLES.contains(table) )
			return rows;

		List<Map<String, String>> sent = _sentRows.get(table);
		int[] seen = session._pipeRowsSeen.computeIfAbsent(table, t -> new int[2]);
		List<Map<String, String>> unseen = new ArrayList<>(rows.subList(Math.min(seen[0], rows.size()), rows.size()));
		unseen.addAll(sent.subList(seen[1], sent.size()));
		seen[0] = rows.size();
		seen[1] = sent.size();
		return unseen;
	}

	private List<Map<String, String>> readTable(String table)
	throws SQLException
	{
		Path file = _folder.resolve(table + ".tsv");
		List<String> lines;
		try
		{
			lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			throw new SQLException(table + " not found. (ASE stand-in: no file '" + file + "')", "42S02", 208);
		}

		List<Map<String, String>> rows = new ArrayList<>();
		String[] header = lines.isEmpty() ? new String[0] : lines.get(0).split("\t", -1);
		for (String line : lines.subList(Math.min(1, lines.size()), lines.size()))
		{
			if (line.isEmpty())
				continue;
			String[] fields = line.split("\t", -1);
			Map<String, String> row = new HashMap<>();
			for (int i = 0; i < header.length && i < fields.length; i++)
				row.put(header[i].trim(), fields[i].isEmpty() ? null : fields[i]);
			rows.add(row);
		}
		return rows;
	}

	/** Each item answered by the column its alias names, else by the one its expression names. */
	private static ResultRows project(List<String> items, List<Map<String, String>> rows)
	{
		ResultRows result = new ResultRows();
		List<String[]> names = new ArrayList<>();
		for (String item : items)
		{
			Matcher alias = ALIAS.matcher(item);
			names.add(alias.matches() ? new String[] { alias.group(1), alias.group(2).trim() } : new String[] { item });
			result._labels.add(names.get(names.size() - 1)[0]);
		}
		for (Map<String, String> row : rows)
		{
			List<String> values = new ArrayList<>();
			for (String[] itemNames : names)
				values.add(row.containsKey(itemNames[0]) || itemNames.length == 1 ? row.get(itemNames[0]) : row.get(itemNames[1]));
			result._values.add(values);
		}
		return result;
	}

	/** 'a = b and c != 0 and d = ?': columns, '?' parameters, quoted strings and numbers. */
	private static boolean matches(Map<String, String> row, String where, List<Object> params)
	{
		int param = 0;
		for (String condition : where.split("(?i)\\s+and\\s+"))
		{
			Matcher m = CONDITION.matcher(condition.trim());
			if ( ! m.matches() )
				throw new UnsupportedOperationException("ASE stand-in: condition '" + condition + "'");

			String[] operands = { m.group(1).trim(), m.group(3).trim() };
			String[] values   = new String[2];
			for (int i = 0; i < 2; i++)
			{
				if (operands[i].equals("?"))
					values[i] = String.valueOf(params.get(param++));
				else if (operands[i].startsWith("'"))
					values[i] = operands[i].substring(1, operands[i].length() - 1);
				else if (operands[i].matches("-?\\d+"))
					values[i] = operands[i];
				else
					values[i] = row.get(operands[i]);
			}
			if (values[0] == null || values[1] == null || sameValue(values[0], values[1]) != m.group(2).equals("="))
				return false;
		}
		return true;
	}

	private static boolean sameValue(String a, String b)
	{
		try
		{
			return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim())) == 0;
		}
		catch (NumberFormatException ex)
		{
			return a.equals(b);
		}
	}

	/** The select items, split at the commas outside brackets. */
	private static List<String> splitItems(String itemList)
	{
		List<String> items = new ArrayList<>();
		int depth = 0;
		StringBuilder item = new StringBuilder();
		for (char c : itemList.toCharArray())
		{
			depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			if (c == ',' && depth == 0)
			{
				items.add(item.toString().trim().replaceAll("\\s+", " "));
				item.setLength(0);
			}
			else
				item.append(c);
		}
		items.add(item.toString().trim().replaceAll("\\s+", " "));
		return items;
	}
}
