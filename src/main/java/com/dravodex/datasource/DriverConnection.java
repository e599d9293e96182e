/*
 * Wraps a raw JDBC Connection handed out by the pool together with the DriverDataSource it belongs
 * to. Every Connection method except close(), abort() and isClosed() forwards the call unchanged
 * to the raw connection, so statements, metadata, transactions and settings all act on the
 * physical connection. Those three rely on a closed flag kept only in this wrapper. close()
 * reports back with the raw connection and abort() with its hash code, the form in which
 * ConnectionPool also identifies connections.
 */
package com.dravodex.datasource;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.ShardingKey;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * 连接池管理中返回的连接代理类
 * 主要控制close方法交由数据源处理
 */
public final class DriverConnection implements Connection {
    /**
     * The physical connection that every forwarding method uses.
     */
    private Connection originConnection;
    private DriverDataSource driverDataSource;
    /**
     * Set only by close() and never reset, so once closed this wrapper stays closed even if the
     * data source reuses the raw connection.
     */
    private boolean closed = false;

    /**
     * Leaves both fields null; every forwarding method dereferences originConnection and close()
     * dereferences driverDataSource.
     */
    public DriverConnection() {
    }

    /**
     * Stores both references as given, without null checks.
     */
    public DriverConnection(DriverDataSource driverDataSource, Connection originConnection) {
        this.driverDataSource = driverDataSource;
        this.originConnection = originConnection;
    }

    /**
     * Hash code of the raw connection, not of this wrapper, which does not override hashCode(); it
     * is the same value abort() passes to the data source.
     */
    public int getOriginConnectionHashCode() {
        return this.originConnection.hashCode();
    }

    public DriverDataSource getDriverDataSource() {
        return driverDataSource;
    }

    /**
     * Forwards to the raw connection, so the answer comes from the driver's objects; this wrapper
     * is never itself returned by this method.
     */
    @Override
    public Object unwrap(Class iface) throws SQLException {
        return originConnection.unwrap(iface);
    }

    /**
     * Answers from the raw connection's side only, consistent with unwrap().
     */
    @Override
    public boolean isWrapperFor(Class iface) throws SQLException {
        return originConnection.isWrapperFor(iface);
    }

    /**
     * The LOB and XML factories below create objects through the raw connection.
     */
    @Override
    public SQLXML createSQLXML() throws SQLException {
        return originConnection.createSQLXML();
    }

    @Override
    public NClob createNClob() throws SQLException {
        return originConnection.createNClob();
    }

    @Override
    public Blob createBlob() throws SQLException {
        return originConnection.createBlob();
    }

    @Override
    public Clob createClob() throws SQLException {
        return originConnection.createClob();
    }

    /**
     * Prepared and callable statements are made by the raw connection, so this wrapper does not
     * track them and its close() does not close them itself.
     */
    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return originConnection.prepareStatement(sql, columnNames);
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return originConnection.createArrayOf(typeName, elements);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        return originConnection.getClientInfo();
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        return originConnection.getClientInfo(name);
    }

    /**
     * Client info failures surface as SQLClientInfoException straight from the driver, as the
     * interface declares.
     */
    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        originConnection.setClientInfo(properties);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        originConnection.setClientInfo(name, value);
    }

    /**
     * Checks only the physical connection and ignores the closed flag, which isClosed() does
     * consult.
     */
    @Override
    public boolean isValid(int timeout) throws SQLException {
        return originConnection.isValid(timeout);
    }

    /**
     * The executor is ignored. The data source is told which connection to abort by hash code.
     * Only originConnection is null-checked; driverDataSource is used as is. After close() the
     * connection may already serve another caller, so nothing is aborted then.
     */
    @Override
    public void abort(Executor executor) throws SQLException {
        if (originConnection != null && !closed) {
            driverDataSource.abort(originConnection.hashCode());
        }
    }

    @Override
    public String getSchema() throws SQLException {
        return originConnection.getSchema();
    }

    /**
     * Schema, catalog, read-only and the other setters change the raw connection itself; this
     * wrapper stores none of them.
     */
    @Override
    public void setSchema(String schema) throws SQLException {
        originConnection.setSchema(schema);
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return originConnection.createStruct(typeName, attributes);
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return originConnection.isReadOnly();
    }

    /**
     * ShardingKey comes from the newer JDBC API, so compiling this class requires a platform that
     * provides it.
     */
    @Override
    public void setShardingKey(ShardingKey shardingKey, ShardingKey superShardingKey) throws SQLException {
        originConnection.setShardingKey(shardingKey, superShardingKey);
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        originConnection.setReadOnly(readOnly);
    }

    @Override
    public boolean setShardingKeyIfValid(ShardingKey shardingKey, int timeout) throws SQLException {
        return originConnection.setShardingKeyIfValid(shardingKey, timeout);
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return originConnection.getMetaData();
    }

    @Override
    public boolean setShardingKeyIfValid(ShardingKey shardingKey, ShardingKey superShardingKey, int timeout) throws SQLException {
        return originConnection.setShardingKeyIfValid(shardingKey, superShardingKey, timeout);
    }

    /**
     * Request boundaries are forwarded as given; this class does not call them around checkout or
     * close().
     */
    @Override
    public void endRequest() throws SQLException {
        originConnection.endRequest();
    }

    @Override
    public void beginRequest() throws SQLException {
        originConnection.beginRequest();
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        return originConnection.getNetworkTimeout();
    }

    /**
     * The executor is passed on to the driver, unlike abort(), which ignores its executor.
     */
    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        originConnection.setNetworkTimeout(executor, milliseconds);
    }

    @Override
    public String nativeSQL(String sql) throws SQLException {
        return originConnection.nativeSQL(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return originConnection.prepareCall(sql);
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        return originConnection.getAutoCommit();
    }

    /**
     * Auto-commit and isolation are set on the physical connection, and nothing in this class
     * restores them when close() hands it back.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        originConnection.setAutoCommit(autoCommit);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return originConnection.prepareStatement(sql);
    }

    /**
     * Plain statements also come from the raw connection rather than from this wrapper.
     */
    @Override
    public Statement createStatement() throws SQLException {
        return originConnection.createStatement();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return originConnection.createStatement(resultSetType, resultSetConcurrency);
    }

    @Override
    public void clearWarnings() throws SQLException {
        originConnection.clearWarnings();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return originConnection.getWarnings();
    }

    /**
     * Rollback and commit act directly on the physical connection's transaction; close() here
     * neither commits nor rolls back anything itself.
     */
    @Override
    public void rollback() throws SQLException {
        originConnection.rollback();
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        return originConnection.getTransactionIsolation();
    }

    @Override
    public void commit() throws SQLException {
        originConnection.commit();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        originConnection.setTransactionIsolation(level);
    }

    /**
     * True once close() has handed the connection back, or when the physical connection is closed.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return closed || originConnection.isClosed();
    }

    @Override
    public String getCatalog() throws SQLException {
        return originConnection.getCatalog();
    }

    /**
     * This does not close the physical connection directly. It passes the raw connection to the
     * data source, which decides what happens to it; that is what lets the pool reuse it. Only the
     * first call reaches the data source, so a second one cannot hand back a connection that the
     * pool has meanwhile given to another caller.
     */
    @Override
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        driverDataSource.closeConnection(this.originConnection);
    }

    @Override
    public void setCatalog(String catalog) throws SQLException {
        originConnection.setCatalog(catalog);
    }

    @Override
    public void setShardingKey(ShardingKey shardingKey) throws SQLException {
        originConnection.setShardingKey(shardingKey);
    }

    /**
     * The raw Map type is passed through unchanged; no type checking happens here.
     */
    @Override
    public void setTypeMap(Map map) throws SQLException {
        originConnection.setTypeMap(map);
    }

    @Override
    public Map getTypeMap() throws SQLException {
        return originConnection.getTypeMap();
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return originConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return originConnection.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        originConnection.releaseSavepoint(savepoint);
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        originConnection.rollback(savepoint);
    }

    /**
     * Savepoints belong to the raw connection and are released or rolled back through it by the
     * methods above.
     */
    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        return originConnection.setSavepoint(name);
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        return originConnection.setSavepoint();
    }

    @Override
    public int getHoldability() throws SQLException {
        return originConnection.getHoldability();
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        originConnection.setHoldability(holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return originConnection.prepareStatement(sql, columnIndexes);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        return originConnection.prepareStatement(sql, autoGeneratedKeys);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return originConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return originConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /**
     * Like the other forwarding overloads, it adds no closed check and no pool bookkeeping.
     */
    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return originConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }
}
