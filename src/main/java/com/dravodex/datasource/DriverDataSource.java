/*
 * Pools JDBC connections behind the DataSource interface, configured from a properties file, a
 * properties text or a ConfigProperties object whose present keys overwrite the current settings.
 * The first getConnection starts two upkeep threads. One repeatedly aborts connections past their
 * life cycle, use timeout or idle timeout, queues creation tasks on a one-thread executor to
 * refill toward the minimum size, samples usage, writes the status log and reloads the file. The
 * other aborts idle connections that fail a validity test. New connections come from
 * tryGetConnection, which walks the url list and skips a url for a while after it fails, and every
 * connection is tracked in the shared ConnectionPool under its hashCode. Most methods are
 * synchronized on this instance, so upkeep threads, creation tasks and callers take turns, and
 * close or closeAll set a flag that stops the upkeep loops, queued tasks and the connect loop.
 */
package com.dravodex.datasource;

import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;
import com.dravodex.tool.FileTools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ConnectionBuilder;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

/**
 * <h2>A pooled implementation of javax.sql.DataSource</h2>
 * Configured by a DataSource.properties file, a properties text or a ConfigProperties.
 */
public final class DriverDataSource implements DataSource {

    private final Logger log = LoggerFactory.getLogger(DriverDataSource.class);

    /**
     * Milliseconds between file reloads in the first upkeep loop, 60000 by default. It is static
     * and public, so one change applies to every instance, and it is only read while dynamic
     * reload is on.
     */
    public static Long RELOAD_TIMER = 1000l * 60l;

    /**
     * Set by initDs in every constructor and used as the status log file name, so
     * setStatusLogFolder depends on initDs having run first. It joins a millisecond timestamp, the
     * process id and four generated characters, upper-cased, with dots.
     */
    private String DATASOURCE_ID = null;

    /**
     * Process id, written into the id above and into the header of each status log.
     */
    private final long PID = ProcessHandle.current().pid();

    /**
     * Counters reported only in the status log; nothing here resets them, so they run for the life
     * of the instance. The abort counters are raised before abort runs, so an abort that fails
     * inside still counts.
     */
    private long countCreatedConnection = 0;
    private long countAbortedIdle = 0;
    private long countAbortedTimeout = 0;
    private long countAbortedLifeCycle = 0;
    private long countAbortedInvalid = 0;
    private long countAbortedCloseFailed = 0;
    private long countClosed = 0;
    /**
     * Highest usage seen by countUsage, as a fraction of maxPoolSize rather than a percent; the
     * status log multiplies it by 100.
     */
    private double maxUsage = 0;

    /**
     * Driver instances loaded from jars, keyed by jar path alone, so a jar is loaded once per data
     * source and the class name is read only on that first load.
     */
    private final Map<String, Driver> DRIVER_MARK = new ConcurrentHashMap<String, Driver>();

    /**
     * Per url index, the time in milliseconds of the last failed connect, or 0 once a connect
     * there succeeded or before any try; tryGetConnection reads it to skip a url that failed
     * recently.
     */
    private final Map<Integer, Long> CONN_ERROR_TIME = new ConcurrentHashMap<Integer, Long>();

    /**
     * Guards manageConnectionPool so the two upkeep threads start once; it is never reset, so
     * nothing restarts them after close.
     */
    private boolean inited = false;

    /**
     * Whether the first upkeep loop rereads the config file every RELOAD_TIMER milliseconds. The
     * file constructors turn it on before their first load, so a DynamicReloadConfig key in the
     * file can still turn it off; setConfig always leaves it off.
     */
    private Boolean dynamicReloadConfig = false;
    private Boolean enableStatusLog = false;
    /**
     * When true, a status pass that finds the pool full also writes a separate snapshot file next
     * to the status log.
     */
    private Boolean enableFullStatusLog = true;
    /**
     * Age in days past which archiveLog deletes .log files from the status log folder; 0 or less
     * keeps them.
     */
    private Integer statusLogArchiveDays = 30;
    private String statusLogFolder = null;
    /**
     * Stays null until setStatusLogFolder runs, which only that setter or a StatusLogFolder key
     * triggers; while it is null no status log is written even with EnableStatusLog on.
     */
    private File statusLogFile = null;

    /**
     * Cap on stored usage samples. One sample is added per pass of the first upkeep loop, so with
     * the default 1000 ms pause 10000 samples cover at least 10000 seconds, about 2.8 hours, since
     * each pass also takes time to run.
     */
    private Integer maxAveUsageSize = 10000;
    /**
     * Usage samples in arrival order; countUsage drops the oldest from the front once the cap is
     * reached.
     */
    private final List<Double> aveUsageSum = new ArrayList<Double>();

    /**
     * Candidate jdbc urls tried in order by tryGetConnection; urlIndex marks the one to try next
     * and stays on a url after it succeeds, so later connects go there first.
     */
    private final List<String> urlList = new ArrayList<String>();
    private int urlIndex = 0;

    /**
     * Limit on open connections. With the unbounded default, getUsage stays near 0, so the usage
     * check in createConnectionToPool and the full check in the status log can only trip with over
     * two billion connections in use.
     */
    private Integer maxPoolSize = Integer.MAX_VALUE;
    /**
     * Target number of connections kept in the pool; the first upkeep loop refills toward it and
     * idle aborts stop at it.
     */
    private Integer minPoolSize = 0;
    /**
     * Seconds a connection may live from its opening before the first upkeep loop aborts it. A
     * value of 0 or less turns that check off, and closeConnection then closes returned
     * connections instead of freeing them for reuse.
     */
    private Long lifeCycle = Long.MAX_VALUE;
    /**
     * Seconds a connection may sit idle before it can be aborted, and only while the pool is
     * bigger than minPoolSize; 0 or less turns this off.
     */
    private Long idleTimeout = 60L;
    /**
     * Seconds of use allowed to an autocommit connection before it is aborted; transactionTimeout
     * applies instead when autocommit is off. A value of 0 turns off the matching limit.
     */
    private Long timeout = 0L;
    private Long transactionTimeout = 0L;
    /**
     * Milliseconds both upkeep loops sleep between passes.
     */
    private Long refreshPoolTimer = 1000L;
    /**
     * Seconds given to Connection.isValid in abortInvalidConnection; 0 or less skips the validity
     * test.
     */
    private Long testValidTimeout = 5L;
    /**
     * The last config applied. reloadConfig compares against it, tryGetConnection reads
     * TryGetConnectionCheckTime from it and getSyncDataSourceList reads SyncDataSource from it.
     */
    private ConfigProperties configProperties = null;

    private String driverJar;
    /**
     * Extra driver properties as key=value pairs split by ';', parsed in getConnectionProperties.
     */
    private String connProps;
    private String driverClassName;
    private String url;
    private String username;
    private String password;
    private String name = "DriverDataSource";
    /**
     * How callAbortConn ends a connection: rollback, close, or anything else for Connection.abort;
     * matched ignoring case.
     */
    private String abortMode = "abort";
    private String appDataSourcePath;

    private boolean useExternalConfig = false;
    private boolean loadedConfig = false;
    /**
     * Set by close and closeAll and never cleared. The upkeep loops, creation tasks and
     * tryGetConnection stop on it, and closeConnection closes rather than frees once it is set.
     */
    private boolean closed = false;

    private File appDataSource = null;
    /**
     * Set only on data sources built by getSyncDataSourceList, to the owner given there.
     */
    private String owner = null;
    private List<DriverDataSource> syncDriverDataSource = null;

    /**
     * Holds the connections and their opened, using, idle and thread marks, all keyed by the
     * connection's hashCode.
     */
    private final ConnectionPool connectionPool = new ConnectionPool();
    /**
     * One worker thread, so queued creation tasks open connections one after another.
     */
    private final ExecutorService connectionPoolExecutor = Executors.newFixedThreadPool(1);

    /**
     * Start of the current reload interval; the constructors already load once, so the first timed
     * reload comes RELOAD_TIMER after construction.
     */
    private long dynamicReloadConfigTime = System.currentTimeMillis();

    /**
     * <h3>Init Datasource</h3>
     * Loads the default DataSource.properties (or Datasource.properties) config file.
     */
    public DriverDataSource() {
        // CommonTools resolves the config file from the APP_DATASOURCE setting or the given file
        // name. If that yields null, the second spelling is tried, and with null again the source
        // runs with no file and keeps its defaults.
        this.appDataSource = CommonTools.getSystemProperties(DriverDataSource.class, "APP_DATASOURCE",
                "DataSource.properties");
        if (this.appDataSource == null) {
            this.appDataSource = CommonTools.getSystemProperties(DriverDataSource.class, "APP_DATASOURCE",
                    "Datasource.properties");
        }
        if (this.appDataSource != null) {
            this.appDataSourcePath = this.appDataSource.getAbsolutePath();
        }
        this.initDs();
        // Reload is turned on before the first load so a DynamicReloadConfig key in the file can
        // switch it back off. The first load runs here, in the caller's thread, and a failure in
        // it is only logged.
        this.setDynamicReloadConfig(true);
        this.reloadConfig();
    }

    /**
     * Config File Path
     * 
     * @param appDataSource
     */
    public DriverDataSource(File appDataSource) {
        this.appDataSource = appDataSource;
        if (this.appDataSource != null) {
            this.appDataSourcePath = this.appDataSource.getAbsolutePath();
        }
        if (this.appDataSource != null && (!this.appDataSource.exists())) {
            Logger.systemError(DriverDataSource.class, "The '{}' does not exists.", this.appDataSourcePath);
            // THIS CANNOT BE THROW ANY EXCEPTIONS;
        }
        this.initDs();
        this.setDynamicReloadConfig(true);
        this.reloadConfig();
    }

    /**
     * Config Properties In Content Plain Text. (No load define ${POM_GROUP_PATH}/DataSource)
     * 
     * @param configPropertiesContent
     * @throws IOException
     */
    public DriverDataSource(String configPropertiesContent) throws IOException {
        // No file is set here, so reloadConfig has nothing to read; setConfig turns dynamic reload
        // off again after loading, whatever the text says.
        this.initDs();
        this.setDynamicReloadConfig(false);
        this.setConfig(configPropertiesContent);
    }

    /**
     * Config Properties (No load define ${POM_GROUP_PATH}/DataSource)
     * 
     * @param configProperties
     * @throws IOException
     */
    public DriverDataSource(ConfigProperties configProperties) throws IOException {
        // Same path as the text constructor, minus the parsing.
        this.initDs();
        this.setDynamicReloadConfig(false);
        this.setConfig(configProperties);
    }

    private void initDs() {
        // A new formatter per call, since SimpleDateFormat keeps mutable state.
        SimpleDateFormat datasourceIdFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        this.DATASOURCE_ID = String.format("%s.%s.%s", datasourceIdFormat.format(new Date()), this.PID,
                CommonTools.generateId(4).toUpperCase());
    }

    /**
     * Set app datasource path.
     * 
     * @param appDataSourcePath
     */
    public void setAppDataSourcePath(String appDataSourcePath) {
        // A blank path keeps the previous file. Nothing is loaded here; the new file is read only
        // at the next timed reload, and only if dynamic reload is on.
        if (!CommonTools.isBlank(appDataSourcePath)) {
            this.appDataSource = new File(appDataSourcePath);
            this.appDataSourcePath = this.appDataSource.getAbsolutePath();
        }
    }

    /**
     * Get app datasource path.
     * 
     * @return
     */
    public String getAppDataSourcePath() {
        return this.appDataSourcePath;
    }

    /**
     * Loaded config.
     * @return
     */
    public boolean isLoadedConfig(){
        return this.loadedConfig;
    }

    /**
     * Set enable status log to a file.
     * 
     * @param enableStatusLog
     */
    public void setEnableStatusLog(Boolean enableStatusLog) {
        // Null means false.
        this.enableStatusLog = enableStatusLog == null ? false : enableStatusLog;
    }

    /**
     * Set enable full status log to a file.
     * 
     * @param enableFullStatusLog
     */
    public void setEnableFullStatusLog(Boolean enableFullStatusLog) {
        this.enableFullStatusLog = enableFullStatusLog == null ? true : enableFullStatusLog;
    }

    /**
     * Set status log archive days int.
     * 
     * @param statusLogArchiveDays
     */
    public void setStatusLogArchiveDays(Integer statusLogArchiveDays) {
        this.statusLogArchiveDays = statusLogArchiveDays == null ? 30 : statusLogArchiveDays;
    }

    /**
     * Set status log folder.
     * 
     * @param _statusLogFolder
     */
    public void setStatusLogFolder(String _statusLogFolder) {
        // Blank or null picks the DriverDataSource_Status folder under the jar path given by
        // CommonTools; otherwise the file is the id plus .log in the given folder. Either way a
        // status file is set, which is what lets the first upkeep loop write status when
        // EnableStatusLog is on.
        this.statusLogFolder = CommonTools.isBlank(_statusLogFolder) ? null : _statusLogFolder;
        if (this.statusLogFolder == null) {
            this.statusLogFile = new File(String.format("%s/DriverDataSource_Status/%s.log",
                    CommonTools.getJarPath(DriverDataSource.class), this.DATASOURCE_ID));
        } else {
            this.statusLogFile = new File(String.format("%s/%s.log", this.statusLogFolder, this.DATASOURCE_ID));
        }
    }

    /**
     * Sets life cycle in seconds.
     * 
     * @param lifeCycle the life cycle
     */
    public void setLifeCycle(Long lifeCycle) {
        this.lifeCycle = lifeCycle == null ? Long.MAX_VALUE : lifeCycle;
    }

    /**
     * Gets life cycle.
     * 
     * @return the life cycle
     */
    public Long getLifeCycle() {
        return this.lifeCycle;
    }

    /**
     * Sets dynamic reload config.
     * 
     * @param dynamicReloadConfig the dynamic reload config
     */
    public void setDynamicReloadConfig(Boolean dynamicReloadConfig) {
        this.dynamicReloadConfig = dynamicReloadConfig == null ? false : dynamicReloadConfig;
    }

    /**
     * Gets dynamic reload config.
     * 
     * @return the dynamic reload config
     */
    public Boolean getDynamicReloadConfig() {
        return this.dynamicReloadConfig;
    }

    /**
     * Sets refresh pool timer.
     * 
     * @param refreshPoolTimer the refresh pool timer
     */
    public void setRefreshPoolTimer(Long refreshPoolTimer) {
        // Null restores 1000 ms; 0 makes both upkeep loops run without pausing.
        this.refreshPoolTimer = refreshPoolTimer == null ? 1000L : refreshPoolTimer;
    }

    /**
     * Gets refresh pool timer.
     * 
     * @return the refresh pool timer
     */
    public Long getRefreshPoolTimer() {
        return this.refreshPoolTimer;
    }

    /**
     * Sets test valid timeout.
     * 
     * @param testValidTimeout the test valid timeout
     */
    public void setTestValidTimeout(Long testValidTimeout) {
        this.testValidTimeout = testValidTimeout == null ? 5L : testValidTimeout;
    }

    /**
     * Gets test valid timeout.
     * 
     * @return the test valid timeout
     */
    public Long getTestValidTimeout() {
        return this.testValidTimeout;
    }

    /**
     * Sets abort idle timeout. When the idle timeout has expired and the current connection pool size is greater than
     * the minimum, the connection will be automatically closed.
     * 
     * @param idleTimeout abort idle timeout
     */
    public void setIdleTimeout(Long idleTimeout) {
        this.idleTimeout = idleTimeout == null ? 60L : idleTimeout;
    }

    /**
     * Gets abort idle timeout.
     * 
     * @return abort idle timeout
     */
    public Long getIdleTimeout() {
        return this.idleTimeout;
    }

    /**
     * set timeout.
     * 
     * @param timeout
     */
    public void setTimeout(Long timeout) {
        this.timeout = timeout == null ? 0L : timeout;
    }

    /**
     * Gets timeout.
     * 
     * @return the timeout
     */
    public Long getTimeout() {
        return this.timeout;
    }

    /**
     * Sets transaction timeout.
     * 
     * @param transactionTimeout the transaction timeout
     */
    public void setTransactionTimeout(Long transactionTimeout) {
        this.transactionTimeout = transactionTimeout == null ? 0L : transactionTimeout;
    }

    /**
     * Gets transaction timeout.
     * 
     * @return the transaction timeout
     */
    public Long getTransactionTimeout() {
        return this.transactionTimeout;
    }

    /**
     * Set maximum database connection pool size.
     * 
     * @param maxPoolSize
     */
    public void setMaxPoolSize(Integer maxPoolSize) {
        // Null restores the unbounded limit. The value is read live by the pool checks, and
        // nothing here closes connections above it, so a smaller limit only stops new ones.
        this.maxPoolSize = maxPoolSize == null ? Integer.MAX_VALUE : maxPoolSize;
    }

    /**
     * Gets max pool size.
     * 
     * @return the max pool size
     */
    public Integer getMaxPoolSize() {
        return this.maxPoolSize;
    }

    /**
     * Set the path of the jar package path of this data source (Local system).
     * 
     * @param driverJar
     */
    public void setDriverJar(String driverJar) {
        // A null jar makes getConnectionFromDriver go through DriverManager; otherwise the driver
        // class is loaded from this jar.
        this.driverJar = driverJar;
    }

    /**
     * Gets driver jar.
     * 
     * @return the driver jar
     */
    public String getDriverJar() {
        return this.driverJar;
    }

    /**
     * Set the properties of this connection example:
     * <p>
     * oracle.jdbc.V$session.program=ABC
     * 
     * @param connProps ;split, ex:
     */
    public void setConnProps(String connProps) {
        this.connProps = connProps;
    }

    /**
     * Gets conn props.
     * 
     * @return the conn props
     */
    public String getConnProps() {
        return this.connProps;
    }

    /**
     * Set driver class name.
     * 
     * @param driverClassName
     */
    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    /**
     * Gets driver class name.
     * 
     * @return the driver class name
     */
    public String getDriverClassName() {
        return this.driverClassName;
    }

    /**
     * Set jdbc url of this DataSource.<br>
     * Oracle support multi url, just like this:<br>
     * URL = (DESCRIPTION =<br>
     * (ADDRESS = (PROTOCOL = TCP)(HOST = one)(PORT = 1521))<br>
     * (ADDRESS = (PROTOCOL = TCP)(HOST = two)(PORT = 1521))<br>
     * (ADDRESS = (PROTOCOL = TCP)(HOST = three)(PORT = 1521))<br>
     * (FAILOVER = true)<br>
     * (CONNECT_DATA = (LOAD_BALANCE = true)<br>
     * (SERVICE_NAME = ServiceName)))
     * 
     * @param urlOrList The string or string list.
     */
    public void setUrl(Object urlOrList) {
        // A String is appended and a List is appended whole; either way the index resets to 0, so
        // url becomes the first entry of the whole list, not the one just added. For example, with
        // [A] stored, setUrl("B") leaves [A, B] and url A. Null and other types are ignored, and
        // an empty List makes the get throw.
        if (urlOrList instanceof String) {
            this.urlList.add((String) urlOrList);
            this.urlIndex = 0;
            this.url = this.urlList.get(this.urlIndex);
        }
        if (urlOrList instanceof List) {
            this.urlList.addAll((List) urlOrList);
            this.urlIndex = 0;
            this.url = this.urlList.get(this.urlIndex);
        }
    }

    /**
     * Gets url.
     * 
     * @return the url
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Set minimum connection pool size.
     * 
     * @param minPoolSize
     */
    public void setMinPoolSize(Integer minPoolSize) {
        this.minPoolSize = minPoolSize == null ? 0 : minPoolSize;
    }

    /**
     * Gets min pool size.
     * 
     * @return the min pool size
     */
    public Integer getMinPoolSize() {
        return this.minPoolSize;
    }

    /**
     * Sets abort mode: abort, close or rollback.
     * 
     * @param abortMode
     */
    public void setAbortMode(String abortMode) {
        // Any text is stored as given; callAbortConn treats unknown values like abort.
        if (abortMode == null) {
            this.abortMode = "abort";
        } else {
            this.abortMode = abortMode;
        }
    }

    /**
     * Gets abort mode.
     * 
     * @return the abort mode
     */
    public String getAbortMode() {
        return this.abortMode;
    }

    /**
     * Sets name.
     * 
     * @param name the name
     */
    public void setName(String name) {
        // Null keeps the current name, which also prefixes the upkeep and creation thread names.
        if (name != null) {
            this.name = name;
        }
    }

    /**
     * Gets name.
     * 
     * @return the name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets username.
     * 
     * @param username the username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Sets password.
     * 
     * @param password the password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Open count from the pool, compared against maxPoolSize before any new connection is made.
     */
    private synchronized Integer getOpenConnectionSize() {
        return this.connectionPool.getOpenConnectionSize();
    }

    /**
     * Gets connection pool.
     * 
     * @return the connection pool
     */
    public ConnectionPool getConnectionPool() {
        return this.connectionPool;
    }

    /**
     * Abort connection that over using timeout
     */
    private synchronized void abortTimeoutConnection() {
        // Runs only if either limit is set. For each opened connection with a using mark, elapsed
        // time is cut down to whole seconds, so 59.9 s counts as 59. An exception, such as
        // getAutoCommit failing on a dead connection, ends the whole pass, and nothing collected
        // so far is aborted.
        try {
            if (this.timeout > 0l || this.transactionTimeout > 0) {
                Date currentTime = new Date();
                List<Integer> abortList = new ArrayList<Integer>();

                // Ids are collected first and aborted afterwards, so the pool maps are not changed
                // while their key sets are being walked.
                Set<Integer> hashCodeList = this.connectionPool.getConnectionOpenedAtMark().keySet();
                Map<Integer, Date> usingAtMark = this.connectionPool.getConnectionUsingAtMark();
                for (Integer hashCode : hashCodeList) {
                    Date openedAt = usingAtMark.get(hashCode);
                    if (openedAt != null) {
                        Connection conn = this.connectionPool.getConnectionMark().get(hashCode);
                        // A using mark with no connection behind it is dropped, so it is not
                        // checked again.
                        if (conn == null) {
                            this.connectionPool.removeConnectionUsingAtMark(hashCode);
                            continue;
                        }
                        // 单位秒s
                        long timeoutSec = (currentTime.getTime() - openedAt.getTime()) / 1000l;
                        // The limit follows the connection's current autocommit state: with
                        // timeout 30 and transactionTimeout 300, a connection in a transaction for
                        // 100 s is kept, while the same connection in autocommit is aborted.
                        Long _timeout = conn.getAutoCommit() ? timeout : transactionTimeout;
                        // Zero means the limit for this kind of connection is off, even when the
                        // other one is set.
                        if (_timeout == 0) {
                        } else if (timeoutSec >= _timeout) {
                            // 加入超时列表
                            if (!abortList.contains(hashCode)) {
                                abortList.add(hashCode);
                            }
                        }
                    }
                }
                for (Integer hashCode : abortList) {
                    this.countAbortedTimeout += 1;
                    this.log.mark("AbortTimeoutConnection '{}', ConnectionPoolSize '{}', OpenConnectionSize '{}'.",
                            hashCode, this.connectionPool.size(), this.getOpenConnectionSize());
                    abort(hashCode);
                }
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * Aborts connections whose age since opening has reached lifeCycle seconds, whether idle or in
     * use. A lifeCycle of 0 or less turns this off, and the default Long.MAX_VALUE is never
     * reached. Membership in the pool is checked when listing and again before each abort.
     */
    private synchronized void abortLifeCycleEndedConnection() {
        if (this.lifeCycle > 0l) {
            Date currentTime = new Date();
            List<Integer> abortList = new ArrayList<Integer>();
            Map<Integer, Date> openedAtMark = this.connectionPool.getConnectionOpenedAtMark();
            Set<Integer> hashCodeList = openedAtMark.keySet();
            for (Integer hashCode : hashCodeList) {
                Date openedAt = openedAtMark.get(hashCode);
                if (openedAt != null) {
                    // 单位秒s
                    long lifeSec = (currentTime.getTime() - openedAt.getTime()) / 1000l;
                    if (lifeSec >= this.lifeCycle) {
                        if (this.connectionPool.contains(hashCode)) {
                            if (!abortList.contains(hashCode)) {
                                abortList.add(hashCode);
                            }
                        }
                    }
                }
            }
            for (Integer hashCode : abortList) {
                if (this.connectionPool.contains(hashCode)) {
                    this.countAbortedLifeCycle += 1;
                    this.log.mark("AbortLifeCycleEndedConnection '{}', ConnectionPoolSize '{}', OpenConnectionSize '{}'.",
                            hashCode, this.connectionPool.size(), this.getOpenConnectionSize());
                    abort(hashCode);
                }
            }
        }
    }

    /**
     * Aborts connections whose idle mark is at least idleTimeout seconds old, but only while the
     * pool stays above minPoolSize. The size is read again before each abort, so with minPoolSize
     * 2 and a pool of 5 whose members have all expired, three are aborted if each abort lowers the
     * size by one, and two stay.
     */
    private synchronized void abortIdleTimeoutConnection() {
        if (this.idleTimeout > 0) {
            Date currentTime = new Date();
            List<Integer> abortList = new ArrayList<Integer>();
            Map<Integer, Date> idleBeginMark = this.connectionPool.getConnectionIdleBeginMark();
            Set<Integer> hashCodeList = idleBeginMark.keySet();
            for (Integer hashCode : hashCodeList) {
                Date openedAt = idleBeginMark.get(hashCode);
                if (openedAt != null) {
                    // 单位秒s
                    long idleTime = (currentTime.getTime() - openedAt.getTime()) / 1000l;
                    if (idleTime >= this.idleTimeout) {
                        if (this.connectionPool.contains(hashCode)) {
                            if (!abortList.contains(hashCode)) {
                                abortList.add(hashCode);
                            }
                        }
                    }
                }
            }
            for (Integer hashCode : abortList) {
                if (this.connectionPool.contains(hashCode)) {
                    // 检查这对象时，线程是安全的，但是这是同步处理的，并且断开的
                    int loadPoolSize = this.connectionPool.size();
                    boolean overMinPoolSize = loadPoolSize > this.minPoolSize;
                    log.debug("Check abort idle connection, overMinPoolSize[%s] = loadPoolSize[%s] > minPoolSize[%s].",
                            overMinPoolSize, loadPoolSize, this.minPoolSize);
                    if (overMinPoolSize) {
                        // 包含检查
                        if (this.connectionPool.contains(hashCode)) {
                            this.countAbortedIdle += 1;
                            this.log.mark("AbortIdleTimeoutConnection '{}', ConnectionPoolSize '{}', OpenConnectionSize '{}'.",
                                    hashCode, this.connectionPool.size(), this.getOpenConnectionSize());
                            abort(hashCode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests each idle connection with isValid, on the second upkeep thread. The lock on this
     * instance is held throughout, so a pass over n idle connections can hold off getConnection
     * for up to n times testValidTimeout seconds. Connections in use are not tested, and an
     * exception from any test ends the pass without aborting the ones already found invalid.
     */
    private synchronized void abortInvalidConnection() {
        if (this.testValidTimeout > 0l) {
            try {
                List<Integer> abortList = new ArrayList<Integer>();
                Map<Integer, Date> idleBeginMark = this.connectionPool.getConnectionIdleBeginMark();
                Set<Integer> hashCodeList = idleBeginMark.keySet();
                for (Integer hashCode : hashCodeList) {

                    Connection conn = this.connectionPool.getConnectionMark().get(hashCode);
                    if (conn != null) {
                        boolean valid = conn.isValid(this.testValidTimeout.intValue());
                        if (!valid) {
                            if (!abortList.contains(hashCode)) {
                                abortList.add(hashCode);
                            }
                        }
                    }
                }
                for (Integer hashCode : abortList) {
                    if (this.connectionPool.contains(hashCode)) {
                        this.countAbortedInvalid += 1;
                        this.log.mark("AbortInvalidConnection '{}', ConnectionPoolSize '{}', OpenConnectionSize '{}'.",
                                hashCode, this.connectionPool.size(), this.getOpenConnectionSize());
                        abort(hashCode);
                    }
                }
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Queues creation tasks when the open count is below maxPoolSize, the pool is below
     * minPoolSize and usage is under 100%. One task is queued per missing connection: with
     * minPoolSize 5 and a pool of 2, three tasks go to the one-thread executor.
     */
    private synchronized void createConnectionToPool() {
        final String threadName = String.format("%s-createConnectionToPool", this.name);
        boolean lessThanMaxPoolSize = this.getOpenConnectionSize() < this.maxPoolSize;
        boolean lessThanMinPoolSize = this.connectionPool.size() < this.minPoolSize;
        boolean lessThanMaxUsage = this.getUsage() < 1d;

        if (log.isDebugEnabled()) {
            log.debug("boolean lessThanMaxPoolSize[{}] = getOpenConnectionSize()[{}] < maxPoolSize[{}];",
                    lessThanMaxPoolSize, this.getOpenConnectionSize(), this.maxPoolSize);
            log.debug("boolean lessThanMinPoolSize[{}] = connectionPool.size()[{}] < minPoolSize[{}];",
                    lessThanMinPoolSize, this.connectionPool.size(), this.minPoolSize);
            log.debug("boolean lessThanMaxUsage[{}] = getUsage()[{}] < 1.0D;",
                    lessThanMaxUsage, this.getUsage());
            log.debug("Checking create conditions,LessThanMaxPoolSize={}, LessThanMinPoolSize={}, lessThanMaxUsage={}",
                    lessThanMaxPoolSize, lessThanMinPoolSize, lessThanMaxUsage);
        }
        if (lessThanMaxPoolSize && lessThanMinPoolSize && lessThanMaxUsage) {
            int willCreateConnTotal = this.minPoolSize - this.connectionPool.size();
            if (willCreateConnTotal > 0) {
                log.debug("Will create connection total = {}", willCreateConnTotal);
            }
            for (int i = 0; i < willCreateConnTotal; i++) {
                Callable<Boolean> callable = new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        try {
                            Thread.currentThread().setName("call-" + threadName);
                            // Each task checks closed again because it may run after close; its
                            // true or false result is never read.
                            if (DriverDataSource.this.closed == true || Thread.currentThread().isInterrupted()) {
                                return false;
                            }
                            // 再次检查，防止多线程导致数据库连接池爆掉
                            boolean lessThanMaxPoolSize = DriverDataSource.this.getOpenConnectionSize() < maxPoolSize;
                            boolean lessThanMinPoolSize = DriverDataSource.this.connectionPool.size() < minPoolSize;
                            boolean lessThanMaxUsage = DriverDataSource.this.getUsage() < 1d;
                            if (lessThanMaxPoolSize && lessThanMinPoolSize && lessThanMaxUsage) {
                                // The thread takes the plain name only while it opens a
                                // connection; loadConnectionToPool needs this instance's lock, so
                                // the task waits for any running upkeep step or caller.
                                Thread.currentThread().setName(threadName);
                                DriverDataSource.this.loadConnectionToPool();
                                log.debug("Loaded connection to pool");
                            }
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                        }
                        return true;
                    };
                };
                this.connectionPoolExecutor.submit(callable);
            }
            log.debug("Creating {} connection to pool.", willCreateConnTotal);
        }
    }

    /**
     * Applies only the keys present, so a key removed from the file on reload keeps its last value
     * instead of returning to the default. Times go through getSeconds, except RefreshPoolTimer
     * through getMilliSeconds. The object is stored as it is, not copied, so later changes to it
     * show in getConfigProperties. If a getter throws partway, the keys before it stay applied and
     * loadedConfig is not set by that call.
     */
    private synchronized void setInternalConfig(ConfigProperties _configProperties) {
        this.configProperties = _configProperties;
        if (this.configProperties.containsKey("EnableStatusLog")) {
            this.setEnableStatusLog(this.configProperties.getBoolean("EnableStatusLog", false));
        }
        if (this.configProperties.containsKey("EnableFullStatusLog")) {
            this.setEnableFullStatusLog(this.configProperties.getBoolean("EnableFullStatusLog", true));
        }
        if (this.configProperties.containsKey("StatusLogArchiveDays")) {
            this.setStatusLogArchiveDays(this.configProperties.getInteger("StatusLogArchiveDays", 30));
        }
        if (this.configProperties.containsKey("StatusLogFolder")) {
            this.setStatusLogFolder(this.configProperties.getString("StatusLogFolder", null));
        }
        // A DynamicReloadConfig key applies here, but setConfig switches it off again after this
        // returns.
        if (this.configProperties.containsKey("DynamicReloadConfig")) {
            this.setDynamicReloadConfig(this.configProperties.getBoolean("DynamicReloadConfig", false));
        }
        if (this.configProperties.containsKey("MaxPoolSize")) {
            this.setMaxPoolSize(this.configProperties.getInteger("MaxPoolSize", Integer.MAX_VALUE));
        }
        if (this.configProperties.containsKey("MinPoolSize")) {
            this.setMinPoolSize(this.configProperties.getInteger("MinPoolSize", 0));
        }

        if (this.configProperties.containsKey("LifeCycle")) {
            this.setLifeCycle(this.configProperties.getSeconds("LifeCycle", Long.MAX_VALUE));
        }
        if (this.configProperties.containsKey("IdleTimeout")) {
            this.setIdleTimeout(this.configProperties.getSeconds("IdleTimeout", 0l));
        }
        if (this.configProperties.containsKey("Timeout")) {
            this.setTimeout(this.configProperties.getSeconds("Timeout", 0l));
        }
        if (this.configProperties.containsKey("TransactionTimeout")) {
            this.setTransactionTimeout(this.configProperties.getSeconds("TransactionTimeout", 0l));
        }
        if (this.configProperties.containsKey("TestValidTimeout")) {
            this.setTestValidTimeout(this.configProperties.getSeconds("TestValidTimeout", 5l));
        }
        if (this.configProperties.containsKey("RefreshPoolTimer")) {
            this.setRefreshPoolTimer(this.configProperties.getMilliSeconds("RefreshPoolTimer", 1000l));
        }

        if (this.configProperties.containsKey("DriverJar")) {
            this.setDriverJar(this.configProperties.getString("DriverJar", null));
        }
        if (this.configProperties.containsKey("ConnProps")) {
            this.setConnProps(this.configProperties.getString("ConnProps", null));
        }
        if (this.configProperties.containsKey("ThreadName")) {
            // The ThreadName key sets the name used for thread names and status logs.
            this.setName(this.configProperties.getString("ThreadName", null));
        }
        if (this.configProperties.containsKey("Driver")) {
            this.setDriverClassName(this.configProperties.getString("Driver", null));
        }
        // The urls of these settings replace the ones applied before, so a reload does not add
        // them again.
        if (this.configProperties.containsKey("Url") || this.configProperties.containsKey("Url[0]")) {
            this.urlList.clear();
        }
        if (this.configProperties.containsKey("Url")) {
            this.setUrl(this.configProperties.getString("Url", null));
        }
        if (this.configProperties.containsKey("Url[0]")) {
            // Url[0] marks the list form, and getArray reads it under the base key Url. When both
            // forms are present, the single url comes first in the list.
            this.setUrl(this.configProperties.getArray("Url"));
        }
        if (this.configProperties.containsKey("Username")) {
            this.setUsername(this.configProperties.getString("Username", null));
        }
        if (this.configProperties.containsKey("Password")) {
            this.setPassword(this.configProperties.getString("Password", null));
        }
        if (this.configProperties.containsKey("AbortMode")) {
            this.setAbortMode(this.configProperties.getString("AbortMode", "abort"));
        }
        if (this.configProperties.containsKey("MaxAveUsageSize")) {
            this.setMaxAveUsageSize(this.configProperties.getInteger("MaxAveUsageSize", 10000));
        }
        this.loadedConfig = true;
    }

    private synchronized void setInternalConfig(String configPropertiesContent) throws IOException {
        // The content holds the password, so only its length is logged.
        log.debug("setInternalConfig -> {} chars", configPropertiesContent == null ? 0 : configPropertiesContent.length());
        ConfigProperties _configProperties = new ConfigProperties();
        // A null text makes the StringReader constructor throw NullPointerException before any key
        // is applied.
        _configProperties.load(new StringReader(configPropertiesContent));
        this.setInternalConfig(_configProperties);
    }

    /**
     * Config the data source by properties content.
     * 
     * @param configPropertiesContent properties content.
     * @throws IOException
     */
    public synchronized void setConfig(String configPropertiesContent) throws IOException {
        // Dynamic reload is switched off after loading, whatever the text says, so later file
        // reloads cannot override values given here.
        this.setInternalConfig(configPropertiesContent);
        this.setDynamicReloadConfig(false);
    }

    /**
     * Config the data source by configProperties.
     * 
     * @param _configProperties ConfigProperties configProperties.
     * @throws IOException
     */
    public synchronized void setConfig(ConfigProperties _configProperties) throws IOException {
        this.setInternalConfig(_configProperties);
        this.setDynamicReloadConfig(false);
    }

    /**
     * Rereads the whole file and applies it on top of the current settings; the previous config
     * object is kept aside only to decide whether to log a reload. Any failure is logged as a
     * warning and leaves whatever settings were already applied. Without a file it does nothing.
     */
    private synchronized void reloadConfig() {
        try {
            if (this.appDataSource != null) {
                ConfigProperties loadedConfigProperties = this.configProperties;
                String absPath = this.appDataSource.getAbsolutePath();
                Logger.systemDebug(DriverDataSource.class, "Loading config(For System Init Debug) -> {}", absPath);
                this.log.debug("Loading config -> {}", absPath);
                // A null text is skipped, and the comparison then sees the same object on both
                // sides.
                String dsCnfText = FileTools.text(absPath);
                if (dsCnfText != null) {
                    this.setInternalConfig(dsCnfText);
                }
                boolean same = ConfigProperties.compareProperties(loadedConfigProperties, this.configProperties);
                if (!same) {
                    Logger.systemMark(DriverDataSource.class, "DriverDataSource '{}' Reloaded", this.name);
                }
            }
        } catch (Exception e) {
            this.log.warn(e);
        }
    }

    /**
     * Runs after each status write. The cutoff is now minus the days in milliseconds: 30 days
     * gives 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, more than an int holds, which is why the day
     * count is cast to long before multiplying.
     */
    private void archiveLog() {
        if (this.statusLogFile != null && this.statusLogArchiveDays != null) {
            File statusLogFileParent = this.statusLogFile.getParentFile();
            // A day count of 0 or less, or a status file with no parent folder, keeps every file.
            if (this.statusLogArchiveDays > 0 && statusLogFileParent != null) {
                try {
                    long fileOutArchiveDaysMs = new Date().getTime() - ((long) this.statusLogArchiveDays) * 24l * 3600l * 1000l;
                    deleteFilesOlderThan(statusLogFileParent, fileOutArchiveDaysMs);
                } catch (Exception e) {
                    this.log.warn(e);
                }
            }
        }
    }

    /**
     * Deletes only writable files directly in the folder whose names end in .log, in any letter
     * case, and that were last modified before the cutoff. The folder may hold status logs of
     * other data sources too, and those are deleted by the same rule. Snapshot files end in a
     * timestamp rather than .log, so they are never deleted here.
     */
    private void deleteFilesOlderThan(File directory, long fileOutArchiveDaysMs) throws IOException {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        boolean isLogFile = file.getName().toLowerCase().endsWith(".log");
                        if (isLogFile) {
                            boolean canWrite = file.canWrite();
                            if (canWrite) {
                                long lastModified = file.lastModified();
                                if (lastModified < fileOutArchiveDaysMs) {
                                    Files.deleteIfExists(Paths.get(file.toURI()));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewrites the status file from scratch on each pass, and returns quietly when the folder or
     * file exists but is not writable.
     */
    private synchronized void statusLogOutput() {
        File folder = this.statusLogFile.getParentFile();
        if (folder.exists()) {
            if (!folder.canWrite()) {
                return;
            }
        } else {
            folder.mkdirs();
        }
        if (this.statusLogFile.exists()) {
            if (!this.statusLogFile.canWrite()) {
                return;
            }
        }
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
        // 活动正常中
        Map<Integer, String> CONNECTION_THREAD_MARK_SYNC = this.connectionPool.getConnectionThreadMark();
        Map<Integer, Date> CONNECTION_OPENED_AT_MARK_SYNC = this.connectionPool.getConnectionOpenedAtMark();
        Map<Integer, Date> CONNECTION_USING_AT_MARK_SYNC = this.connectionPool.getConnectionUsingAtMark();
        Map<Integer, Date> CONNECTION_IDLE_BEGIN_MARK_SYNC = this.connectionPool.getConnectionIdleBeginMark();
        int usingSize = CONNECTION_USING_AT_MARK_SYNC.keySet().size();
        int idleSize = CONNECTION_IDLE_BEGIN_MARK_SYNC.keySet().size();
        // Full means no idle mark and at least maxPoolSize using marks: with maxPoolSize 10, 10 in
        // use and 0 idle is full, while 9 in use is not.
        boolean isFull = usingSize > idleSize && idleSize == 0 && usingSize >= this.maxPoolSize;
        String driverInfo = String.format("Driver: %s%s", this.driverClassName, System.lineSeparator());

        StringBuffer countInfoSb = new StringBuffer();
        countInfoSb.append(String.format("MinPoolSize: %s\tMaxPoolSize: %s%s", this.minPoolSize, this.maxPoolSize, System.lineSeparator()));
        countInfoSb.append(String.format("RefreshPoolTimer: %sms%s", this.refreshPoolTimer, System.lineSeparator()));
        countInfoSb.append(String.format("TestValidTimeout: %ss\tIdleTimeout: %ss%s", this.testValidTimeout, this.idleTimeout, System.lineSeparator()));
        countInfoSb.append(String.format("Timeout: %ss\tTransactionTimeout: %ss%s", this.timeout, this.transactionTimeout, System.lineSeparator()));
        countInfoSb.append(String.format("LifeCycle: %ss\tCountClosed: %s%s", this.lifeCycle, this.countClosed, System.lineSeparator()));
        countInfoSb.append(String.format("CountCreatedConnection: %s\tCountAbortedCloseFailed: %s%s", this.countCreatedConnection, this.countAbortedCloseFailed, System.lineSeparator()));
        countInfoSb.append(String.format("CountAbortedIdleTimeouted: %s\tCountAbortedTimeouted: %s%s", this.countAbortedIdle, this.countAbortedTimeout, System.lineSeparator()));
        countInfoSb.append(
                String.format("CountAbortedLifeCycleEnded: %s\tCountAbortedInvalid: %s%s", this.countAbortedLifeCycle, this.countAbortedInvalid, System.lineSeparator()));
        // Usage values are fractions shown as percents, so 0.3 prints as 30.00%. Counter shows the
        // stored samples against the cap.
        countInfoSb.append(String.format("MaxUsage: %.2f%%\tCurrentUsage: %.2f%%\tAveUsage: %.2f%%\tCounter: %s/%s%s", this.maxUsage * 100, this.getUsage() * 100, this.getAveUsage() * 100, this.aveUsageSum.size(), this.maxAveUsageSize, System.lineSeparator()));

        String urlInfo = String.format("URL: %s%s", this.url, System.lineSeparator());
        String usernameInfo = String.format("User: %s%s", this.username, System.lineSeparator());
        String header = String.format("%sLine\tHashCode\tCreatedTime\tChangedTime\tStatus\tLastUsingBy%s", System.lineSeparator(), System.lineSeparator());
        String lineFormat = "%s\t%s\t%s\t%s\t%s\t%s%s";
        StringBuffer sbf = new StringBuffer();
        sbf.append(String.format("ThreadName: %s%s", this.name, System.lineSeparator()));
        sbf.append(String.format("Host: %s\tPID: %s\tSystemTime: %s%s", CommonTools.getHostname(), this.PID, timeFormat.format(new Date()), System.lineSeparator()));
        sbf.append(urlInfo);
        sbf.append(usernameInfo);
        sbf.append(driverInfo);
        sbf.append(countInfoSb.toString());
        sbf.append(header);
        int lineNumber = 1;
        Set<Integer> keys = CONNECTION_OPENED_AT_MARK_SYNC.keySet();
        // 按创建时间排序后再写
        List<Object[]> list = new ArrayList<Object[]>();
        // One row per connection with an opened mark. A using mark wins over an idle mark, and
        // with neither the status stays '-'.
        for (Integer hashCode : keys) {
            String status = "-";
            String thread = "-";
            Date changedTime = null;
            Date createdTime = CONNECTION_OPENED_AT_MARK_SYNC.get(hashCode);
            if (CONNECTION_THREAD_MARK_SYNC.containsKey(hashCode)) {
                thread = CONNECTION_THREAD_MARK_SYNC.get(hashCode);
            }
            if (CONNECTION_USING_AT_MARK_SYNC.containsKey(hashCode)) {
                changedTime = CONNECTION_USING_AT_MARK_SYNC.get(hashCode);
                status = "Using";
            } else if (CONNECTION_IDLE_BEGIN_MARK_SYNC.containsKey(hashCode)) {
                changedTime = CONNECTION_IDLE_BEGIN_MARK_SYNC.get(hashCode);
                status = "Idle";
            }
            Object[] objArr = new Object[] { hashCode, createdTime, changedTime, status, thread };
            list.add(objArr);
        }
        // Rows are ordered by opened time, oldest first; the time comes from the same map the keys
        // were read from.
        Comparator comp = new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                Object[] objArr0 = (Object[]) first;
                Object[] objArr1 = (Object[]) second;
                Date date0 = (Date) objArr0[1];
                Date date1 = (Date) objArr1[1];
                return date0.getTime() < date1.getTime() ? -1 : 1;
            }
        };
        Collections.sort(list, comp);
        for (Object[] objArr : list) {
            Integer hashCode = (Integer) objArr[0];
            Date createdTime = (Date) objArr[1];
            String createdTimeStr = createdTime == null ? "-" : timeFormat.format(createdTime);
            Date changedTime = (Date) objArr[2];
            String changedTimeStr = changedTime == null ? "-" : timeFormat.format(changedTime);
            String status = objArr[3].toString();
            String thread = objArr[4].toString();
            String line = String.format(lineFormat, lineNumber, hashCode, createdTimeStr, changedTimeStr, status, thread, System.lineSeparator());
            sbf.append(line);
            lineNumber += 1;
        }
        try {
            String msg = sbf.toString();
            // The false flag overwrites the file, so it always shows only the latest pass.
            FileTools.write(this.statusLogFile, msg, false);
            if (isFull && this.enableFullStatusLog) {
                SimpleDateFormat timeFullFormat = new SimpleDateFormat("yyyyMMddHHmm");
                // The snapshot name adds _full_ and the time to the minute, so several full passes
                // within one minute rewrite the same snapshot file.
                File fullStatusLogFile = new File(String.format("%s_full_%s", this.statusLogFile.getAbsolutePath(), timeFullFormat.format(new Date())));
                FileTools.write(fullStatusLogFile, msg, false);
            }
        } catch (IOException e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * Started from getConnection, not from the constructors, so refilling to minPoolSize, aborts,
     * status logging and file reloads begin only with the first connection request. Each step is a
     * synchronized method, so the two loops and callers take turns on this instance's lock.
     */
    private synchronized void manageConnectionPool() {
        if (!this.inited) {
            this.inited = true;
            final String threadName = name;
            ExecutorService executor = Executors.newFixedThreadPool(2);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Thread.currentThread().setName(String.format("%s-manageConnectionPool-1", threadName));
                    // An interrupt usually lands in the sleep, where throwing InterruptedException
                    // clears the flag, so the loop goes on; closed is what ends it.
                    while (DriverDataSource.this.closed == false && !Thread.currentThread().isInterrupted()) {
                        try {
                            // Within a pass, expired connections are removed first and missing
                            // ones are queued afterwards, so a refill sees the shrunk pool.
                            DriverDataSource.this.abortLifeCycleEndedConnection();
                            DriverDataSource.this.abortTimeoutConnection();
                            DriverDataSource.this.abortIdleTimeoutConnection();
                            DriverDataSource.this.createConnectionToPool();
                            // Only this call stores an average sample; getConnection updates just
                            // the maximum.
                            DriverDataSource.this.countUsage(true);
                            if (DriverDataSource.this.enableStatusLog) {
                                if (DriverDataSource.this.statusLogFile != null) {
                                    DriverDataSource.this.statusLogOutput();
                                    DriverDataSource.this.archiveLog();
                                }
                            }
                            if (DriverDataSource.this.dynamicReloadConfig) {
                                // Uses wall-clock time, so the default 60000 ms means a reload
                                // about once a minute, on the first pass after the interval ends.
                                boolean overTime = ((System.currentTimeMillis() - DriverDataSource.this.dynamicReloadConfigTime) >= RELOAD_TIMER);
                                if (overTime) {
                                    DriverDataSource.this.reloadConfig();
                                    DriverDataSource.this.dynamicReloadConfigTime = System.currentTimeMillis();
                                }
                            }
                        } catch (Exception e) {
                            //       Catch all exception,Don't cancel thread.
                            DriverDataSource.this.log.warn(e.getMessage(), e);
                        }
                        try {
                            Thread.sleep(DriverDataSource.this.refreshPoolTimer);
                        } catch (InterruptedException e) {
                            DriverDataSource.this.log.warn(e.getMessage(), e);
                        }
                    }
                }
            });
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs only the validity check, pausing refreshPoolTimer between passes like
                    // the first loop.
                    Thread.currentThread().setName(String.format("%s-manageConnectionPool-2", threadName));
                    while (DriverDataSource.this.closed == false && !Thread.currentThread().isInterrupted()) {
                        try {
                            DriverDataSource.this.abortInvalidConnection();
                        } catch (Exception e) {
                            //       Catch all exception,Don't cancel thread.
                            DriverDataSource.this.log.warn(e.getMessage(), e);
                        }
                        try {
                            Thread.sleep(DriverDataSource.this.refreshPoolTimer);
                        } catch (InterruptedException e) {
                            DriverDataSource.this.log.warn(e.getMessage(), e);
                        }
                    }
                }
            });
            // Takes no more tasks; its two threads end once the data source is closed and both
            // loops have stopped.
            executor.shutdown();
        }
    }

    /**
     * Get a connection from pool, wrapped in a DriverConnection.
     * @return Connection
     * 
     * @throws SQLException
     */
    @Override
    public synchronized Connection getConnection() throws SQLException {
        // Any exception in this block, including the 99903 full-pool error, is logged and replaced
        // by the 99904 'Connection is null' error, so callers only ever see error code 99904 on
        // failure.
        try {
            this.manageConnectionPool();

            Connection conn = null;

            // With an empty pool one connection is opened here, in the caller's thread and under
            // the lock, before taking from the pool.
            if (this.connectionPool.size() == 0) {
                // #load a new connection to pool.
                this.loadConnectionToPool();
            }
            conn = this.connectionPool.getConnection();
            if (conn == null) {
                // Thrown inside the try, so it is caught below, logged once more as an error and
                // thrown again at the end.
                throwConnIsNull();
            }

            this.countUsage(false);
            if (conn == null) {
                throwConnIsNull();
            }
            // #Wrap connection
            log.debug("Get Connection -> {}", conn.hashCode());
            // The wrapper keeps a reference to this data source along with the pooled connection.
            return new DriverConnection(this, conn);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        throwConnIsNull();
        return null;
    }

    /**
     * Each error here is an anonymous SQLException subclass whose getErrorCode returns a fixed
     * code; the message is logged as a warning before the throw.
     */
    private void throwConnIsNull() throws SQLException {
        int errorCode = 99904;
        String errorMsg = "Connection is null.";
        log.warn(String.format("ERROR CODE: (%s) %s", errorCode, errorMsg));
        throw new SQLException(errorMsg) {
            @Override
            public int getErrorCode() {
                return errorCode;
            }
        };
    }

    /**
     * Compares the open count, not the pool size, against maxPoolSize; the unbounded default never
     * fails.
     */
    private synchronized void checkConnectionPoolSize() throws SQLException {
        int openConnectionSize = this.getOpenConnectionSize();
        if (openConnectionSize >= this.maxPoolSize) {
            int errorCode = 99903;
            String errorMsg = String.format("Full connection pool,current size is %s.", openConnectionSize);
            log.warn(String.format("ERROR CODE: (%s) %s", errorCode, errorMsg));
            throw new SQLException(errorMsg) {
                @Override
                public int getErrorCode() {
                    return errorCode;
                }
            };
        }
    }

    /**
     * Builds driver properties from user, password and connProps. Properties refuses null values,
     * so a null username or password makes setProperty throw. From 'a=1; b = 2' it adds a=1 and
     * b=2 after trimming. An entry without '=' throws, and the catch keeps only the pairs before
     * it; a value containing '=' keeps only the text up to the next '='.
     */
    private Properties getConnectionProperties() {
        Properties props = new Properties();
        props.setProperty("user", this.username);
        props.setProperty("password", this.password);
        if (!CommonTools.isBlank(this.connProps)) {
            try {
                String[] ps = this.connProps.split(";");
                int psSize = ps.length;
                for (int i = 0; i < psSize; i++) {
                    String[] propKeyValue = ps[i].split("=");
                    String pkey = propKeyValue[0].trim();
                    String pval = propKeyValue[1].trim();
                    props.setProperty(pkey, pval);
                }
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }
        return props;
    }

    /**
     * Without a jar, tryGetConnection goes through DriverManager; with one, the cached or newly
     * loaded Driver from that jar connects directly. A null from tryGetConnection, when every url
     * failed or the pool was closed or full, becomes the 99904 error.
     */
    private synchronized Connection getConnectionFromDriver() throws SQLException {
        Properties props = this.getConnectionProperties();
        Connection conn = null;
        if (this.driverJar == null) {
            conn = this.tryGetConnection(null, props);
        } else {
            Driver driver = loadJdbcDriver(driverJar, driverClassName);
            log.debug("Success init drive -> {}", driverClassName);
            conn = this.tryGetConnection(driver, props);
        }
        if (conn == null) {
            throwConnIsNull();
        }
        return conn;
    }

    /**
     * Capacity is checked before opening, so a full pool throws 99903 without touching the
     * database; the new connection is registered under its hashCode.
     */
    private synchronized void loadConnectionToPool() throws SQLException {
        this.checkConnectionPoolSize();
        log.debug("Opening(Pool)");
        Connection conn = this.getConnectionFromDriver();
        Integer hashCode = conn.hashCode();
        log.debug("Created Connection -> {}", hashCode);
        this.connectionPool.add(conn);
    }

    /**
     * Close connection from driver.the none valid connection will be close and destroyed.<br>
     * A valid connection will be reuse 
     * 
     * @param conn
     * @throws SQLException
     */
    protected void closeConnection(Connection conn) throws SQLException {
        // Lookup is by hashCode, the same key used when the connection was added; a connection the
        // pool does not know is ignored.
        if (conn != null) {
            this.closeConnection(conn.hashCode());
        }
    }

    /**
     * The using mark is dropped first, under the lock, so the timeout pass stops treating the
     * connection as in use. Then it is closed when lifeCycle is 0 or less or the source is closed,
     * and freed for reuse otherwise. Any SQLException counts as a failed close, aborts the
     * connection and is rethrown to the caller.
     */
    protected void closeConnection(Integer hashCode) throws SQLException {
        Connection conn = this.connectionPool.getConnectionMark().get(hashCode);
        if (conn != null) {
            try {
                // #Remove Using Mark
                synchronized (this) {
                    this.connectionPool.removeConnectionUsingAtMark(hashCode);
                }
                // #Close InternalConn
                if (this.lifeCycle <= 0) {
                    conn.close();
                    // #从活动数据库连接池中移除
                    this.connectionPool.removeAll(hashCode);
                    this.countClosed += 1;
                    log.debug("Closed Connection -> {}", hashCode);
                } else if (this.closed) {
                    conn.close();
                    // #从活动数据库连接池中移除
                    this.connectionPool.removeAll(hashCode);
                    this.countClosed += 1;
                    log.debug("Closed Connection -> {}", hashCode);
                } else {
                    // #Free Connection.

                    // 必须重新设置自动提交
                    conn.setAutoCommit(true);

                    // Setting autocommit back to true commits any open transaction, as JDBC
                    // defines, so the next borrower starts outside a transaction and is timed by
                    // timeout rather than transactionTimeout.
                    this.connectionPool.freed(hashCode);
                    log.debug("Freed Connection -> {}", hashCode);
                }

            } catch (SQLException e) {
                this.addCountAbortedCloseFailed(1);
                abort(hashCode);
                throw e;
            }
        }
    }

    /**
     * Synchronized because closeConnection itself does not hold the lock when it fails.
     */
    private synchronized void addCountAbortedCloseFailed(int value) {
        this.countAbortedCloseFailed += value;
    }

    /**
     * Close the current data source. Set this DataSource flag 'closed = true'.
     */
    public synchronized void close() {
        // The flag is set first so upkeep threads, queued creation tasks and the connect loop
        // stop, and connections returned later are closed rather than freed. A closed data source
        // is not opened again, so its creation thread is let go.
        this.closed = true;
        this.connectionPoolExecutor.shutdown();
        log.mark("Try Abort(On SystemExit,CLOSE-{}) connections.", this.name);
        // The first pass walks the connection marks, and the second aborts whatever pool.list
        // still returns. Unlike closeAll, nothing here waits for connections in use to come back.
        Map<Integer, Connection> connectionMark = this.connectionPool.getConnectionMark();
        Iterator<Integer> itr = connectionMark.keySet().iterator();
        while (itr.hasNext()) {
            Integer key = itr.next();
            Connection conn = connectionMark.get(key);
            if (conn != null) {
                log.mark("Abort(On SystemExit) connection '{}.{}'.", this.name, conn.hashCode());
                this.abort(conn.hashCode());
            }
        }
        List<Integer> connList = this.connectionPool.list();
        for (Integer hashCode : connList) {
            log.mark("Abort(On SystemExit) connection '{}.{}'.", this.name, hashCode);
            this.abort(hashCode);
        }
        log.mark("Aborted all connections '{}'.", this.name);
    }

    /**
     * Closes all connection from free and using list destroyed all connection.
     * @see com.dravodex.datasource.DriverDataSource#close() 
     */
    public synchronized void closeAll() {
        // Aborts what pool.list returns, then repeats the whole call every second while any using
        // mark remains, each call nesting one deeper, so a connection held for 60 more seconds
        // leads to about 60 nested calls.
        this.closed = true;
        this.connectionPoolExecutor.shutdown();
        log.mark("Try Abort(On SystemExit,CLOSE_ALL-{}) connections.", this.name);
        List<Integer> connList = this.connectionPool.list();
        for (Integer hashCode : connList) {
            log.mark("Abort(On SystemExit) connection '{}.{}'.", this.name, hashCode);
            this.abort(hashCode);
        }
        // Wait usage=0
        double currentUsage = this.getUsage();
        log.mark("Checking usage for close all , the '{}' usage is '{}'.", this.name, currentUsage);
        // Retries every second, as a nested call, until no connection is marked in use. The wait
        // lets go of the lock, so a connection in use can be given back meanwhile.
        if (currentUsage > 0) {
            try {
                this.wait(1000l);
            } catch (InterruptedException e) {
                log.error(e.getMessage(), e);
            }
            this.closeAll();
        }
        log.mark("Aborted all connections '{}'.", this.name);
    }

    /**
     * On shutdown need deregister driver.
     */
    public static synchronized void deregisterDriver() {
        // Static, so it acts for the whole JVM: DriverManager lists the drivers visible to this
        // class's loader and each is deregistered; a failure is logged and the rest continue.
        LoggerFactory.getLogger(DriverDataSource.class).mark("DeregisterDriver processing.");
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        if (drivers != null) {
            while (drivers.hasMoreElements()) {
                Driver driver = drivers.nextElement();
                try {
                    LoggerFactory.getLogger(DriverDataSource.class).mark("Driver: '{}'", driver.hashCode());
                    DriverManager.deregisterDriver(driver);
                } catch (Exception e) {
                    LoggerFactory.getLogger(DriverDataSource.class).error(e.getMessage(), e);
                }
            }
        }
        LoggerFactory.getLogger(DriverDataSource.class).mark("DeregisterDriver processed.");
    }

    /**
     * Tries urls from the current urlIndex onward, not from 0. With urls [A, B] and index 0, A
     * fails, its error time is set and the index moves to 1; B connects, its error time resets and
     * the index stays 1, so the next call starts at B. If B fails later, the index passes the end,
     * the loop stops, the index goes back to 0 and null is returned. The loop does not run at all
     * once closed or when the pool already holds maxPoolSize connections.
     */
    private synchronized Connection tryGetConnection(Driver driver, Properties props) {
        Connection conn = null;
        // 轮询连接
        int urlLastIndex = urlList.size() - 1;
        while ((!this.closed) && this.connectionPool.size() < this.maxPoolSize) {
            // 检查连接时间
            if (!this.CONN_ERROR_TIME.containsKey(this.urlIndex)) {
                // A url seen for the first time starts with no error time.
                this.CONN_ERROR_TIME.put(this.urlIndex, 0l);
            }
            boolean isSkipConn = false;
            Long connErrorTime = this.CONN_ERROR_TIME.get(this.urlIndex);
            if (connErrorTime > 0l) {
                ConfigProperties cp = this.getConfigProperties();
                long connCheckMs = 1000l * 10l;
                if (cp != null) {
                    // Read from the stored config each time, so the check time follows reloads.
                    connCheckMs = cp.getLong("TryGetConnectionCheckTime", 1000l * 10l);
                }
                isSkipConn = (connErrorTime > 0l && (System.currentTimeMillis() - connErrorTime) <= connCheckMs);
            }
            // A skipped url does not advance urlIndex. The loop therefore waits in 100 ms steps
            // until that url's check time has passed, which is 10000 ms unless
            // TryGetConnectionCheckTime says otherwise. The wait lets go of the data source lock,
            // so other pool operations go on meanwhile.
            if (isSkipConn) {
                // A recently failed url is skipped until the check time has passed.
                try {
                    this.wait(100l);
                } catch (InterruptedException e) {
                    log.debug(e.getMessage(), e);
                }
            } else {
                //获取连接
                url = this.urlList.get(this.urlIndex);
                try {
                    if (driver == null) {
                        // Loads the named class so its driver can register with DriverManager; a
                        // null or unknown class name fails like a bad url, marking it and moving
                        // on.
                        Class.forName(driverClassName);
                        conn = DriverManager.getConnection(url, props);
                    } else {
                        conn = driver.connect(url, props);
                    }
                    // New connections start in autocommit, which the timeout pass relies on to
                    // pick timeout over transactionTimeout.
                    conn.setAutoCommit(true);
                    this.countCreatedConnection += 1;//统计连接数据
                    this.CONN_ERROR_TIME.put(this.urlIndex, 0l);
                    break;//跳出循环，连接成功
                } catch (Exception e) {
                    // 连接异常
                    this.CONN_ERROR_TIME.put(this.urlIndex, System.currentTimeMillis());
                    this.urlIndex = this.urlIndex + 1;
                    Logger.systemError(DriverDataSource.class, "Failed connect to '{}'.", url);
                    Logger.systemError(DriverDataSource.class, e.getMessage(), e);
                }
            }
            if (this.urlIndex > urlLastIndex) {
                break;
            }
        }
        // After a full failure the next call starts again from the first url.
        if (conn == null) {
            this.urlIndex = 0;
            this.url = this.urlList.get(this.urlIndex);
        }
        return conn;
    }

    /**
     * Abort
     * @param hashCode
     */
    protected void abort(Integer hashCode) {
        // Not synchronized itself: callers from the upkeep loops and close hold the lock, while
        // closeConnection does not. callAbortConn swallows its own errors, so removeAll runs even
        // when ending the connection failed.
        log.debug("Abort Connection {}", hashCode);
        Connection conn = this.connectionPool.getConnectionMark().get(hashCode);
        if (conn != null) {
            try {
                this.callAbortConn(conn);
                log.debug("Aborted Connection -> {}", hashCode);
                this.connectionPool.removeAll(hashCode);
                log.debug("Abort(If Aborted,{}), UsedPoolSize={}.", hashCode, this.getOpenConnectionSize());
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
            }
        }
    }

    private void callAbortConn(Connection conn) {
        try {
            // The mode is matched ignoring case. "rollback" undoes an open transaction and then
            // closes, and "close" closes as it is. Any other value, including the default "abort",
            // calls Connection.abort, whose work runs in the calling thread.
            if (this.abortMode.equalsIgnoreCase("rollback")) {
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                }
                conn.close();
            } else if (this.abortMode.equalsIgnoreCase("close")) {
                conn.close();
            } else {
                conn.abort(Runnable::run);
            }
        } catch (SQLException e) {
            log.warn("EROR CODE: {}", e.getErrorCode());
            log.warn(e.getMessage(), e);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * Load drive by config path.
     * 
     * @param driverJar Driver jar package path.
     * @param driver    Driver Class of database vendor.
     *
     * @return the driver
     * @throws SQLException the sql exception
     */
    private synchronized Driver loadJdbcDriver(String driverJar, String driver) throws SQLException {
        // Checks the cache first, so a jar is loaded into a class loader once per data source. The
        // class needs a public no-argument constructor. Any failure, including the 99901 error for
        // a null jar thrown just below, is caught at the end and rethrown as 99902 with the cause
        // attached.
        try {
            if (driverJar == null) {
                int errorCode = 99901;
                String errorMsg = "Driver jar is null.";
                log.warn(String.format("ERROR CODE: (%s) %s", errorCode, errorMsg));
                throw new SQLException(errorMsg) {
                    @Override
                    public int getErrorCode() {
                        return errorCode;
                    }
                };
            }
            Driver driverNewInstance = DRIVER_MARK.get(driverJar);
            if (driverNewInstance == null) {
                URLClassLoader driverClassLoader = CommonTools.loadJars(driverJar);
                Class classToLoad = Class.forName(driver, true, driverClassLoader);
                Constructor driverConstructor = classToLoad.getConstructor();
                driverConstructor.setAccessible(true);
                driverNewInstance = (Driver) driverConstructor.newInstance();
                DRIVER_MARK.put(driverJar, driverNewInstance);
            }
            return driverNewInstance;
        } catch (Exception e) {
            int errorCode = 99902;
            String errorMsg = e.getMessage();
            log.warn(String.format("ERROR CODE: (%s) %s", errorCode, errorMsg));
            throw new SQLException(e) {
                @Override
                public int getErrorCode() {
                    return errorCode;
                }
            };
        }
    }

    /**
     * Gets owner.
     * 
     * @return the owner
     */
    public String getOwner() {
        return this.owner;
    }

    /**
     * Gets config properties.
     * 
     * @return the config properties
     */
    public ConfigProperties getConfigProperties() {
        return this.configProperties;
    }

    /**
     * Gets sync data source list.
     * 
     * @param owner the owner
     * @return the sync data source list
     * @throws SQLException the sql exception
     */
    protected final synchronized List<DriverDataSource> getSyncDataSourceList(String owner) throws SQLException {
        // The list is built once, using the owner from the first call. Later calls return it as it
        // stands, including after the first call returned null; after a throw it is built again.
        if (this.syncDriverDataSource == null) {
            this.syncDriverDataSource = new ArrayList<DriverDataSource>();
            List<String> syncDsPropList = this.configProperties == null ? null
                    : this.configProperties.getArray("SyncDataSource");
            if (syncDsPropList == null) {
                return null;
            }
            for (String syncDsProp : syncDsPropList) {
                if (CommonTools.isBlank(syncDsProp)) {
                    continue;
                }
                // Each path becomes its own file-based data source, which loads that file at once
                // and turns on dynamic reload; a path that does not exist clears the list and
                // throws 99905.
                File _appDsFile = new File(syncDsProp);
                if (_appDsFile.exists()) {
                    DriverDataSource dds = new DriverDataSource(_appDsFile);
                    dds.owner = owner;
                    this.syncDriverDataSource.add(dds);
                } else {
                    this.syncDriverDataSource = null;
                    int errorCode = 99905;
                    String errorMsg = String.format("SyncDatasource is null - %s .", syncDsProp);
                    throw new SQLException(errorMsg) {
                        @Override
                        public int getErrorCode() {
                            return errorCode;
                        }
                    };
                }
            }
        }
        return this.syncDriverDataSource;
    }

    /**
     * Gets fingerprint.
     * 
     * @return the fingerprint
     */
    public String getFingerprint() {
        // MD5 of url and username joined by '-': url X and user Y hash the text 'X-Y'. The url is
        // the current one, so the fingerprint changes after tryGetConnection moves to another url.
        return CommonTools.md5(String.format("%s-%s", this.url, this.username));
    }

    /**
     * Get average usage.
     * 
     * @return average usage
     */
    public synchronized double getAveUsage() {
        // Plain mean of the stored samples, 0 when there are none: samples 0.2, 0.4 and 0.6 give
        // 0.4.
        int size = this.aveUsageSum.size();
        double sum = 0;
        for (int i = 0; i < size; i++) {
            sum += this.aveUsageSum.get(i);
        }
        return size <= 0 ? 0 : sum / size;
    }

    /**
     * Set the average number of records that can be recorded.
     * @param maxAveUsageSize
     */
    public void setMaxAveUsageSize(Integer maxAveUsageSize) {
        this.maxAveUsageSize = maxAveUsageSize == null ? 10000 : maxAveUsageSize;
    }

    /**
     * With calAve, the oldest sample is dropped when the list is at the cap before the new one is
     * added, so a full list keeps its size. The maximum is updated on every call.
     */
    private synchronized void countUsage(boolean calAve) {
        double usage = this.getUsage();
        if (calAve) {
            if (this.aveUsageSum.size() >= maxAveUsageSize) {
                this.aveUsageSum.remove(0);
            }
            this.aveUsageSum.add(usage);
        }
        if (usage > maxUsage) {
            this.maxUsage = usage;
        }
    }

    /**
     * Gets usage.
     * 
     * @return the usage
     */
    public synchronized double getUsage() {
        // Share of maxPoolSize marked as in use: 3 using marks with maxPoolSize 10 give 0.3. A
        // limit of 0 or less gives 0 rather than dividing by it, and multiplying by 1d makes the
        // division floating point.
        Map<Integer, Date> CONNECTION_USING_AT_MARK_SYNC = this.connectionPool.getConnectionUsingAtMark();
        int usingSize = CONNECTION_USING_AT_MARK_SYNC.keySet().size();
        if (usingSize <= 0) {
            return 0;
        }
        if (this.maxPoolSize <= 0) {
            return 0;
        }
        return usingSize / (this.maxPoolSize * 1d);
    }

    @Override
    public Object unwrap(Class iface) throws SQLException {
        return null;
    }

    @Override
    public boolean isWrapperFor(Class iface) throws SQLException {
        return false;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return null;
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return 0;
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return null;
    }

    @Override
    public ConnectionBuilder createConnectionBuilder() throws SQLException {
        return null;
    }
}
