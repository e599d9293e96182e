/*
 * Wraps one JDBC connection for writes, single-row reads and table metadata. SQL with ":name"
 * parameters is rewritten to "?" form by parseNames, and the matching values are listed in the
 * same order and bound by bind. Every execute and call method goes through write, which logs at
 * DEBUG, runs the work on the own connection and then passes the same work to sync. When the
 * connection is a DriverConnection, sync replays that work on each sync data source. Reads and
 * metadata lookups run only on the own connection, and the closed flag is set by close and abort
 * and read by isClosed.
 */
package com.dravodex.datasource;

import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ResultMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs statements on one connection. Rows are keyed by the column label in lower case; ":name"
 * parameters are bound from a map. Every write is run again on each SyncDataSource of the
 * connection's data source.
 */
public class DriverExecutor {

	/**
	 * The connection that every statement here runs on; sync uses its runtime type to find the
	 * sync data sources.
	 */
	protected Connection connection;
	protected final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * Set by close and abort before the connection call, so isClosed reports true even if that
	 * call throws.
	 */
	private boolean closed = false;

	/**
	 * One JDBC call on a connection; the same call is repeated on the sync data sources.
	 */
	private interface SqlWork<T> {
		/**
		 * The connection comes in as an argument so that one lambda can run on the own connection
		 * and on each sync connection; a lambda that used the field instead would write twice to
		 * the same database.
		 */
		T run(Connection conn) throws SQLException;
	}

	public DriverExecutor(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Each ":name" outside quoted text becomes "?"; a "::" cast is left alone. A backslash in a
	 * quoted literal escapes the next character.
	 */
	public String converSql(String sql) {
		StringBuilder out = new StringBuilder();
		// The parameter names are dropped here; converParams gets them by parsing the same text
		// again.
		parseNames(sql, out);
		return out.toString();
	}

	/**
	 * The values of the ":name" parameters, in the order they appear in sql.
	 */
	public List<Object> converParams(String sql, Map<String, Object> params) {
		List<Object> values = new ArrayList<>();
		// There is one value per occurrence, so "a = :x OR b = :x" gives [x-value, x-value]; a
		// name missing from params, or null params, gives null, which bind sends as a VARCHAR
		// null.
		for (String name : parseNames(sql, new StringBuilder())) {
			values.add(params == null ? null : params.get(name));
		}
		return values;
	}

	private static List<String> parseNames(String sql, StringBuilder out) {
		List<String> names = new ArrayList<>();
		// Holds the opening quote character while inside quoted text, and 0 outside it.
		char quote = 0;
		int size = sql.length();
		for (int i = 0; i < size; i++) {
			char c = sql.charAt(i);
			if (quote != 0) {
				// In single- or double-quoted text the backslash and the next character are copied
				// as a pair, so an escaped quote does not end the literal; in backticks a
				// backslash is plain, and a trailing backslash falls through and is copied as is.
				if (c == '\\' && quote != '`' && i + 1 < size) {
					out.append(c).append(sql.charAt(++i));
					continue;
				} else if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"' || c == '`') {
				quote = c;
			} else if (c == ':' && i + 1 < size && sql.charAt(i + 1) == ':') {
				out.append("::");
				i++;
				continue;
			} else if (c == ':' && i + 1 < size && Character.isJavaIdentifierStart(sql.charAt(i + 1))) {
				// The name is the run of Java identifier characters, so "id=:user_id)" yields the
				// name "user_id" and the output "id=?)".
				int end = i + 1;
				while (end < size && Character.isJavaIdentifierPart(sql.charAt(end))) {
					end++;
				}
				names.add(sql.substring(i + 1, end));
				out.append('?');
				// Set to the last character of the name, so the loop's increment lands on the
				// character after it.
				i = end - 1;
				continue;
			}
			// Everything else, including the quote characters and a ":" not followed by an
			// identifier start, is copied unchanged.
			out.append(c);
		}
		return names;
	}

	public String converCase(String label) {
		// toLowerCase without a locale uses the default locale; these are the row keys that first
		// returns.
		return label == null ? null : label.toLowerCase();
	}

	/**
	 * Writes one debug line and returns true while the logger is at DEBUG.
	 */
	protected boolean writeSqlLog(String type, long begin, String text, Object value) {
		// The return value lets callers skip the follow-up lines for rows, spend and error; begin
		// is printed as a tag on each line.
		if (!log.isDebugEnabled()) {
			return false;
		}
		log.debug("[{}:{}] {} -> {}", type, begin, text, value);
		return true;
	}

	protected boolean checkSqlAvailable(String sql) {
		return !CommonTools.isBlank(sql);
	}

	public int execute(String sql) throws SQLException {
		return write("execute", sql, null, conn -> {
			try (Statement statement = conn.createStatement()) {
				return statement.executeUpdate(sql);
			}
		});
	}

	public int execute(String sql, Map<String, Object> params) throws SQLException {
		// The SQL is converted once, before write, so sync replays exactly the same text and
		// values.
		String csql = converSql(sql);
		List<Object> cparams = converParams(sql, params);
		return write("execute", csql, cparams, conn -> {
			try (PreparedStatement statement = conn.prepareStatement(csql)) {
				bind(statement, cparams);
				return statement.executeUpdate();
			}
		});
	}

	/**
	 * Each record is bound as converParams binds it; returns the sum of the counts.
	 */
	public int executeBatch(String sql, List<Map<String, Object>> records) throws SQLException {
		// Each record may be null, which binds every parameter as null; records itself must not be
		// null.
		String csql = converSql(sql);
		List<List<Object>> batch = new ArrayList<>();
		for (Map<String, Object> record : records) {
			batch.add(converParams(sql, record));
		}
		// Only the number of records is logged, not their values.
		return write("executeBatch", csql, batch.size(), conn -> {
			try (PreparedStatement statement = conn.prepareStatement(csql)) {
				for (List<Object> params : batch) {
					bind(statement, params);
					statement.addBatch();
				}
				int count = 0;
				for (int c : statement.executeBatch()) {
					// SUCCESS_NO_INFO counts as one row and EXECUTE_FAILED or any other negative
					// counts as zero, so [2, SUCCESS_NO_INFO, 1] sums to 4.
					count += c == Statement.SUCCESS_NO_INFO ? 1 : Math.max(c, 0);
				}
				return count;
			}
		});
	}

	public int callAndReturnRows(String sql) throws SQLException {
		return write("callAndReturnRows", sql, null, conn -> {
			// The text is wrapped as a JDBC escape, so "call p(1)" is prepared as "{call p(1)}".
			try (CallableStatement statement = conn.prepareCall("{" + sql + "}")) {
				return statement.executeUpdate();
			}
		});
	}

	public Boolean callAndReturnBoolean(String sql) throws SQLException {
		return write("callAndReturnBoolean", sql, null, conn -> {
			try (CallableStatement statement = conn.prepareCall("{" + sql + "}")) {
				// The result is true when the first result of the call is a ResultSet.
				return statement.execute();
			}
		});
	}

	/**
	 * Repeats the call that callAndReturnList ran on connection on the sync data sources.
	 */
	protected void callAndReturnListSync(Connection connection, int cursorStart, int maxRows, String sql,
			List<Object> params) {
		// The type label only shows in the failure log of a sync data source.
		sync(connection, "callAndReturnList", conn -> {
			try (CallableStatement statement = conn.prepareCall("{" + sql + "}")) {
				bind(statement, params);
				return statement.execute();
			}
		});
	}

	private <T> T write(String type, String sql, Object params, SqlWork<T> work) throws SQLException {
		long begin = System.currentTimeMillis();
		boolean allowedLog = writeSqlLog(type, begin, sql, params);
		try {
			// Only this result is returned; the counts from the sync connections are discarded.
			T result = work.run(connection);
			if (allowedLog) {
				writeSqlLog("rows", begin, "rows", result);
				writeSqlLog("spend", begin, "spend", System.currentTimeMillis() - begin);
			}
			// Sync runs only after the own connection succeeded; an exception skips it and is
			// rethrown after logging.
			sync(connection, type, work);
			return result;
		} catch (SQLException e) {
			if (allowedLog) {
				writeSqlLog("error", begin, "error", String.format("%s,%s", e.getErrorCode(), e.getMessage()));
			}
			throw e;
		}
	}

	/**
	 * Runs work on a connection of each SyncDataSource of the data source behind conn, closing it
	 * afterwards. A failure there is only logged.
	 */
	private void sync(Connection conn, String type, SqlWork<?> work) {
		// Only a DriverConnection exposes its data source, so work on any other connection is not
		// replayed.
		if (!(conn instanceof DriverConnection)) {
			return;
		}
		DriverDataSource dataSource = ((DriverConnection) conn).getDriverDataSource();
		List<DriverDataSource> syncList = null;
		try {
			// A lookup failure is logged and treated like having no sync sources.
			syncList = dataSource.getSyncDataSourceList(dataSource.getName());
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
		if (syncList == null) {
			return;
		}
		for (DriverDataSource syncDataSource : syncList) {
			// Each sync connection is closed even when its work fails, and one failure does not
			// stop the remaining sources.
			try (Connection syncConn = syncDataSource.getConnection()) {
				work.run(syncConn);
			} catch (Exception e) {
				log.error(String.format("Sync %s to '%s' failed: %s", type, syncDataSource.getAppDataSourcePath(),
						e.getMessage()), e);
			}
		}
	}

	private static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
		// A null list binds nothing, as for the plain execute and call forms.
		if (params == null) {
			return;
		}
		int size = params.size();
		for (int i = 0; i < size; i++) {
			if (params.get(i) == null) {
				// JDBC indexes start at 1, hence i + 1.
				statement.setNull(i + 1, java.sql.Types.VARCHAR);
			} else {
				statement.setObject(i + 1, params.get(i));
			}
		}
	}

	public Map<String, Object> first(String sql) throws SQLException {
		return first(sql, null);
	}

	/**
	 * The first row, Blob and Clob values read to byte[]; null when there is none.
	 */
	public Map<String, Object> first(String sql, Map<String, Object> params) throws SQLException {
		String csql = converSql(sql);
		List<Object> cparams = converParams(sql, params);
		long begin = System.currentTimeMillis();
		boolean allowedLog = writeSqlLog("first", begin, csql, cparams);
		// The try covers prepare, bind, query and reading; a failure in converSql happens before
		// the log and is not caught here.
		try (PreparedStatement statement = connection.prepareStatement(csql)) {
			bind(statement, cparams);
			// Asks the driver for at most one row, since only the first is read.
			statement.setMaxRows(1);
			try (ResultSet result = statement.executeQuery()) {
				if (!result.next()) {
					return null;
				}
				ResultSetMetaData rsmd = result.getMetaData();
				Map<String, Object> row = new ResultMap<>();
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					row.put(converCase(rsmd.getColumnLabel(i)), readValue(result.getObject(i)));
				}
				return row;
			}
		} catch (SQLException e) {
			if (allowedLog) {
				writeSqlLog("error", begin, "error", String.format("%s,%s", e.getErrorCode(), e.getMessage()));
			}
			throw e;
		}
	}

	private static Object readValue(Object value) throws SQLException {
		try {
			// free runs in finally, so the LOB is released even when reading fails; any other
			// value is returned as the driver gave it.
			if (value instanceof Blob) {
				try (InputStream is = ((Blob) value).getBinaryStream()) {
					return is.readAllBytes();
				} finally {
					((Blob) value).free();
				}
			}
			if (value instanceof Clob) {
				// Read as characters and kept as UTF-8 bytes, as CacheDriverExecutor reads a Clob.
				try (Reader reader = ((Clob) value).getCharacterStream()) {
					StringWriter text = new StringWriter();
					reader.transferTo(text);
					return text.toString().getBytes(StandardCharsets.UTF_8);
				} finally {
					((Clob) value).free();
				}
			}
		} catch (IOException e) {
			// Wrapped so that callers only handle SQLException.
			throw new SQLException(e.getMessage(), e);
		}
		return value;
	}

	/**
	 * One map a column: NAME, JAVA_TYPE, DATA_TYPE, PRECISION, ALLOW_NULLABLE and PRIMARY_KEY ("Y"
	 * or "N"). The table may be written "schema.table".
	 */
	public List<Map<String, Object>> desc(String table) throws SQLException {
		// A name without a dot gives a null schema, which catalogOf and schemaOf turn into the
		// connection's current catalog and schema.
		String[] names = splitTable(table);
		List<String> pkeys = new ArrayList<>();
		DatabaseMetaData meta = connection.getMetaData();
		try (ResultSet rs = meta.getPrimaryKeys(catalogOf(names[0]), schemaOf(names[0]), names[1])) {
			while (rs.next()) {
				// Lower-cased here and compared lower-cased below, so the key match ignores case.
				pkeys.add(rs.getString("COLUMN_NAME").toLowerCase());
			}
		}
		List<Map<String, Object>> list = new ArrayList<>();
		try (Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(String.format("SELECT * FROM %s WHERE 1=0", table))) {
			ResultSetMetaData rsmd = rs.getMetaData();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				Map<String, Object> column = new ResultMap<>();
				String name = rsmd.getColumnLabel(i);
				column.put("NAME", name);
				column.put("JAVA_TYPE", rsmd.getColumnClassName(i));
				column.put("DATA_TYPE", rsmd.getColumnTypeName(i));
				column.put("PRECISION", rsmd.getPrecision(i));
				// columnNullableUnknown counts as "Y"; only columnNoNulls gives "N".
				column.put("ALLOW_NULLABLE", rsmd.isNullable(i) == ResultSetMetaData.columnNoNulls ? "N" : "Y");
				column.put("PRIMARY_KEY", pkeys.contains(name.toLowerCase()) ? "Y" : "N");
				list.add(column);
			}
		}
		return list;
	}

	/**
	 * The tables of the connection's current catalog and schema.
	 */
	public List<Map<String, Object>> getAllTables() throws SQLException {
		return getTables(connection.getCatalog(), connection.getSchema());
	}

	public List<Map<String, Object>> getAllTables(String schema) throws SQLException {
		return getTables(catalogOf(schema), schemaOf(schema));
	}

	private List<Map<String, Object>> getTables(String catalog, String schema) throws SQLException {
		List<Map<String, Object>> list = new ArrayList<>();
		// "%" matches every table name, and only the type TABLE is listed.
		try (ResultSet rs = connection.getMetaData().getTables(catalog, schema, "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				Map<String, Object> table = new ResultMap<>();
				String tableSchema = rs.getString("TABLE_SCHEM");
				// Drivers without schemas report the name in TABLE_CAT instead.
				table.put("TABLE_SCHEMA", tableSchema == null ? rs.getString("TABLE_CAT") : tableSchema);
				table.put("TABLE_NAME", rs.getString("TABLE_NAME"));
				list.add(table);
			}
		}
		return list;
	}

	/**
	 * A schema name is the JDBC schema, or the catalog where the driver has no schemas (MariaDB).
	 */
	private String catalogOf(String schema) throws SQLException {
		// With schema support, "s" keeps the current catalog and schemaOf gives "s"; without it,
		// "s" becomes the catalog and schemaOf gives the current schema.
		return schema == null || connection.getMetaData().supportsSchemasInTableDefinitions()
				? connection.getCatalog()
				: schema;
	}

	private String schemaOf(String schema) throws SQLException {
		return schema == null || !connection.getMetaData().supportsSchemasInTableDefinitions()
				? connection.getSchema()
				: schema;
	}

	private static String[] splitTable(String table) {
		int dot = table.indexOf('.');
		// Splits at the first dot only, so "a.b.c" becomes "a" and "b.c".
		return dot < 0 ? new String[] { null, table } : new String[] { table.substring(0, dot), table.substring(dot + 1) };
	}

	public Map<String, Object> getColumnTypes(String table) throws SQLException {
		return getColumnInfo(table, true);
	}

	public Map<String, Object> getColumnClasses(String table) throws SQLException {
		return getColumnInfo(table, false);
	}

	private Map<String, Object> getColumnInfo(String table, boolean typeName) throws SQLException {
		Map<String, Object> map = new ResultMap<>();
		try (Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(String.format("SELECT * FROM %s WHERE 1=0", table))) {
			ResultSetMetaData rsmd = rs.getMetaData();
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				// Keys are the labels as the driver gives them, not lower-cased as in first.
				map.put(rsmd.getColumnLabel(i), typeName ? rsmd.getColumnTypeName(i) : rsmd.getColumnClassName(i));
			}
		}
		return map;
	}

	public void commit() throws SQLException {
		connection.commit();
	}

	public void rollback() throws SQLException {
		connection.rollback();
	}

	/**
	 * Hands the connection back; a pooled DriverConnection returns to its pool.
	 */
	public void close() throws SQLException {
		closed = true;
		connection.close();
	}

	public void abort() throws SQLException {
		closed = true;
		// Runnable::run runs the abort work on the calling thread.
		connection.abort(Runnable::run);
	}

	/**
	 * True after close or abort, or when the connection reports closed.
	 */
	public boolean isClosed() {
		try {
			return closed || connection == null || connection.isClosed();
		} catch (SQLException e) {
			// A failing check counts as closed.
			return true;
		}
	}
}
