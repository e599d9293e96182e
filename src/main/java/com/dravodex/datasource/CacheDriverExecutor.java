/*
 * Runs SQL queries and stored-procedure calls on one JDBC connection and streams each row into a
 * CacheArray as a ResultMap keyed by converCase of the column label. After each row it pauses
 * READ_TIMER milliseconds, and once every row is read it appends null as an end marker. Overloads
 * that take a Map of parameters pass the SQL through converSql and converParams from
 * DriverExecutor. The other overloads fill in a start of 0, no row limit or an empty list, and all
 * of them reach the List-based find or callAndReturnList. Blob columns become byte arrays and Clob
 * columns UTF-8 bytes; the result set and statement are closed in every case.
 */
package com.dravodex.datasource;

import com.dravodex.cache.CacheArray;
import com.dravodex.tool.ResultMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class CacheDriverExecutor extends DriverExecutor {
    /**
     * A static field shared by every executor, giving the pause between rows in milliseconds, so a
     * change reaches all reads at once. At 10 ms, reading 1000 rows spends at least 10 seconds
     * sleeping.
     */
    public static long READ_TIMER = 10;

    public CacheDriverExecutor(Connection connection) {
        super(connection);
    }

    /**
     * A cursorStart of 0 reads from the first row, and a maxRows of 0 leaves the driver's row
     * limit unset.
     */
    public void find(String sql, List<Object> params, CacheArray<Map<String, Object>> rows) throws SQLException {
        find(0, 0, sql, params, rows);
    }


    public void find(String sql, Map<String, Object> params, CacheArray<Map<String, Object>> rows) throws SQLException {
        String csql = converSql(sql);
        // converParams receives the unconverted SQL, so the parameter list is built from the
        // original text, not from csql.
        List<Object> cparams = converParams(sql, params);
        find(0, 0, csql, cparams, rows);
    }


    public void find(String sql, CacheArray<Map<String, Object>> rows) throws SQLException {
        // The empty list binds no parameters, so the SQL must have no placeholders.
        find(0, 0, sql, Arrays.asList(), rows);
    }


    public void find(int cursorStart, int maxRows, String sql, CacheArray<Map<String, Object>> rows) throws SQLException {
        find(cursorStart, maxRows, sql, Arrays.asList(), rows);
    }


    public void find(int cursorStart, int maxRows, String sql, Map<String, Object> params, CacheArray<Map<String, Object>> rows) throws SQLException {
        String csql = converSql(sql);
        List<Object> cparams = converParams(sql, params);
        find(cursorStart, maxRows, csql, cparams, rows);
    }


    public void find(int cursorStart, int maxRows, String sql, List<Object> params, CacheArray<Map<String, Object>> rows) throws SQLException {
        long begin = System.currentTimeMillis();
        // The boolean writeSqlLog returns decides whether the row count, time and error are logged
        // later in this call.
        boolean allowedLog = writeSqlLog("find", begin, String.format("%s [cursorStart=%s,maxRows=%s]", sql, cursorStart, maxRows), params);

        PreparedStatement statement = null;
        Map<String, Object> row = null;
        ResultSet result = null;
        try {
            // A scroll-insensitive result set is requested because absolute() below needs a
            // scrollable cursor.
            statement = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if (params != null) {
                int size = params.size();
                for (int i = 0; i < size; i++) {
                    int ci = i + 1;
                    Object param = params.get(i);
                    // Without a value there is no type to infer, so a null parameter is bound as a
                    // VARCHAR null.
                    if (param == null) {
                        statement.setNull(ci, java.sql.Types.VARCHAR);
                    } else {
                        statement.setObject(ci, param);
                    }
                }
            }
            if (maxRows > 0) {
                // The limit counts from the first row, not from cursorStart. With cursorStart 10
                // and maxRows 20, the query yields rows 1 to 20 and only rows 11 to 20, ten rows,
                // reach the array.
                statement.setMaxRows(maxRows);
            }

            result = statement.executeQuery();
            // absolute(0) leaves the cursor before the first row, and absolute(n) puts it on row
            // n, so next() first reads row n+1. A start beyond the last row leaves nothing to
            // read.
            result.absolute(cursorStart);
            ResultSetMetaData rsmd = result.getMetaData();
            int c = rsmd.getColumnCount();
            while (result.next()) {
                // A new map is made for each row because the array keeps a reference to every row
                // added.
                row = new ResultMap<String, Object>();
                for (int i = 0; i < c; i++) {
                    int ci = i + 1;
                    Object value = null;
                    Object originValue = result.getObject(ci);
                    if (originValue == null) {
                        value = originValue;
                    } else if (originValue instanceof Blob) {
                        Blob blobValue = (Blob) originValue;
                        InputStream is = null;
                        try {
                            is = blobValue.getBinaryStream();
                            if (is != null) {
                                // The whole Blob is read into memory as one byte array.
                                value = is.readAllBytes();
                            }
                        } catch (IOException e) {
                            throw new SQLException(e.getMessage(), e);
                        } finally {
                            if (blobValue != null) {
                                try {
                                    // The Blob is freed as soon as its bytes are copied, so the
                                    // row holds no driver-managed object.
                                    blobValue.free();
                                } catch (SQLException e) {
                                    throw e;
                                }
                            }
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    throw new SQLException(e.getMessage(), e);
                                }
                            }
                        }
                    } else if (originValue instanceof Clob) {
                        Clob clobValue = (Clob) originValue;
                        Reader reader = null;
                        try {
                            // The characters are read whole and kept as UTF-8 bytes; an ASCII
                            // stream would lose every character outside ASCII.
                            reader = clobValue.getCharacterStream();
                            if (reader != null) {
                                StringWriter text = new StringWriter();
                                reader.transferTo(text);
                                // The text is held as bytes, not as a String, so a Clob value
                                // reaches the row as a byte array.
                                value = text.toString().getBytes(StandardCharsets.UTF_8);
                            }
                        } catch (IOException e) {
                            throw new SQLException(e.getMessage(), e);
                        } finally {
                            if (clobValue != null) {
                                try {
                                    clobValue.free();
                                } catch (SQLException e) {
                                    throw e;
                                }
                            }
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    throw new SQLException(e.getMessage(), e);
                                }
                            }
                        }
                    } else {
                        value = originValue;
                    }
                    // Keys come from column labels, so an alias names the entry. Two columns with
                    // the same label leave one entry holding the later column's value.
                    row.put(converCase(rsmd.getColumnLabel(ci)), value);
                }
                // Each row is added as soon as it is built, before the pause, rather than in a
                // batch at the end.
                rows.add(row);
                try {
                    Thread.sleep(getReadTimer());
                } catch (InterruptedException e) {
                    // An interrupt stops the reading: the flag is set again and the rows read so
                    // far stay without the end marker.
                    Thread.currentThread().interrupt();
                    throw new SQLException(e.getMessage(), e);
                }
            }
            // The null marker is appended only after a complete read. Any exception skips it, so
            // an array without it was not read to the end.
            rows.add(null);
            if (allowedLog) {
                // One is subtracted for the null marker just appended.
                writeSqlLog("rows", begin, "rows", rows.size() - 1);
                long spend = System.currentTimeMillis() - begin;
                writeSqlLog("spend", begin, "spend", spend);
            }
        } catch (SQLException e) {
            if (allowedLog) {
                // Both the error code and the message are logged before the exception is rethrown
                // unchanged.
                writeSqlLog("error", begin, "error", String.format("%s,%s", e.getErrorCode(), e.getMessage()));
            }
            throw e;
        } finally {
            if (result != null) {
                // The result set is closed before its statement.
                result.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
    }

    public void callAndReturnList(int cursorStart, int maxRows, String sql, CacheArray<Map<String, Object>> rows) throws SQLException {
        callAndReturnList(cursorStart, maxRows, sql, Arrays.asList(), rows);
    }


    public void callAndReturnList(int cursorStart, int maxRows, String sql, Map<String, Object> params, CacheArray<Map<String, Object>> rows) throws SQLException {
        String csql = converSql(sql);
        List<Object> cparams = converParams(sql, params);
        callAndReturnList(cursorStart, maxRows, csql, cparams, rows);

    }

    /**
     * Works like find, but runs the SQL as a callable statement and skips leading rows by counting
     * instead of by cursor position.
     */
    public void callAndReturnList(int cursorStart, int maxRows, String sql, List<Object> params, CacheArray<Map<String, Object>> rows) throws SQLException {
        // When the SQL is not accepted, the method returns without adding anything to rows, not
        // even the null marker.
        if (!checkSqlAvailable(sql)) return;
        long begin = System.currentTimeMillis();
        boolean allowedLog = writeSqlLog("call", begin, String.format("%s [cursorStart=%s,maxRows=%s]", sql, cursorStart, maxRows), params);
        PreparedStatement statement = null;
        Map<String, Object> row = null;
        ResultSet result = null;
        try {
            // The braces make JDBC escape syntax for a call, so the SQL is expected in a form such
            // as call name(?, ?).
            statement = connection.prepareCall("{" + sql + "}");
            if (params != null) {
                int size = params.size();
                for (int i = 0; i < size; i++) {
                    int ci = i + 1;
                    Object param = params.get(i);
                    if (param == null) {
                        statement.setNull(ci, java.sql.Types.VARCHAR);
                    } else {
                        statement.setObject(ci, param);
                    }
                }
            }
            if (maxRows > 0) {
                statement.setMaxRows(maxRows);
            }
            result = statement.executeQuery();
            // callAndReturnListSync runs with the same connection and parameters after the query
            // has executed and before any row is read.
            callAndReturnListSync(connection, cursorStart, maxRows, sql, params);
            ResultSetMetaData rsmd = result.getMetaData();
            int c = rsmd.getColumnCount();
            int rowIndex = 0;
            while (result.next()) {
                // prepareCall with no type arguments gives a forward-only result by JDBC default,
                // so rows are skipped one at a time. With cursorStart 2, rows 1 and 2 are skipped
                // and the third is the first one kept, matching find.
                if (rowIndex < cursorStart) {
                    rowIndex++;
                    continue;
                }
                row = new ResultMap<String, Object>();
                for (int i = 0; i < c; i++) {
                    int ci = i + 1;
                    Object value = null;
                    Object originValue = result.getObject(ci);
                    if (originValue == null) {
                        value = originValue;
                    } else if (originValue instanceof Blob) {
                        Blob blobValue = (Blob) originValue;
                        InputStream is = null;
                        try {
                            is = blobValue.getBinaryStream();
                            if (is != null) {
                                value = is.readAllBytes();
                            }
                        } catch (IOException e) {
                            throw new SQLException(e.getMessage(), e);
                        } finally {
                            if (blobValue != null) {
                                try {
                                    blobValue.free();
                                } catch (SQLException e) {
                                    throw e;
                                }
                            }
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    throw new SQLException(e.getMessage(), e);
                                }
                            }
                        }
                    } else if (originValue instanceof Clob) {
                        Clob clobValue = (Clob) originValue;
                        Reader reader = null;
                        try {
                            reader = clobValue.getCharacterStream();
                            if (reader != null) {
                                StringWriter text = new StringWriter();
                                reader.transferTo(text);
                                // Clob text becomes UTF-8 bytes, the same as in find.
                                value = text.toString().getBytes(StandardCharsets.UTF_8);
                            }
                        } catch (IOException e) {
                            throw new SQLException(e.getMessage(), e);
                        } finally {
                            if (clobValue != null) {
                                try {
                                    clobValue.free();
                                } catch (SQLException e) {
                                    throw e;
                                }
                            }
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    throw new SQLException(e.getMessage(), e);
                                }
                            }
                        }
                    } else {
                        value = originValue;
                    }
                    row.put(converCase(rsmd.getColumnLabel(ci)), value);
                }
                rows.add(row);
                try {
                    Thread.sleep(getReadTimer());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new SQLException(e.getMessage(), e);
                }
            }
            rows.add(null);
            if (allowedLog) {
                writeSqlLog("rows", begin, "rows", rows.size() - 1);
                long spend = System.currentTimeMillis() - begin;
                writeSqlLog("spend", begin, "spend", spend);
            }
        } catch (SQLException e) {
            if (allowedLog) {
                // Unlike find, only the error code is logged here, not the message.
                writeSqlLog("error", begin, "error", e.getErrorCode());
            }
            throw e;
        } finally {
            if (result != null) {
                result.close();
            }
            if (statement != null) {
                statement.close();
            }
        }
    }

    private long getReadTimer() {
        // The static field is read at each row, so a change to READ_TIMER takes effect in the
        // middle of a running read.
        return READ_TIMER;
    }


}
