/*
 * Supplies a current time taken either from the local system clock or from a database query. The
 * choice is set in a properties file located through CommonTools.getSystemProperties. The
 * configuration and data source are static; the first Clock whose init finds the file sets them up
 * and gives ConfigProperties.load a callback that runs reload. Each instance asks for a Calendar
 * once, on the first getCalendar call, and every date and time getter derives from that cached
 * Calendar. An instance therefore reports one fixed moment rather than a running clock.
 */
package com.dravodex.datasource;

import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public final class Clock {
    /**
     * Cached per instance on the first getCalendar call and never refreshed.
     */
    private Calendar calendar = null;
    /**
     * A public static field: if it is set before the first Clock is built, the file lookup is
     * skipped.
     */
    public static File APP_CLOCK = null;
    private static boolean enable = false;
    private static ConfigProperties configProperties = null;
    private static DriverDataSource dataSource = null;
    private static String dataSourcePath = null;
    /**
     * Local time minus remote time in milliseconds, kept per instance and starting at 0. It
     * changes only during this instance's single remote read.
     */
    private Long gap = 0L;
    private Logger log = LoggerFactory.getLogger(Clock.class);


    public Clock() {
        init();
    }

    private synchronized void init() {
        // While no data source exists, each new Clock repeats this block. The configProperties
        // check keeps the file from being loaded a second time.
        if (dataSource == null) {
            try {
                if (APP_CLOCK == null) {
                    APP_CLOCK = CommonTools.getSystemProperties(Clock.class, "APP_CLOCK", "Clock.properties");
                }
                if (APP_CLOCK != null && APP_CLOCK.exists() && configProperties == null) {
                    configProperties = new ConfigProperties();
                    Runnable updatedRun = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                reload();
                                Logger.systemMark(Clock.class, "Clock Reloaded");
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    };
                    configProperties.load(APP_CLOCK, updatedRun);
                    // A missing Enable key counts as false, which makes getCalendar use the local
                    // clock.
                    enable = configProperties.getBoolean("Enable", false);
                    if (enable) {
                        dataSourcePath = configProperties.getString("DataSource");
                        // A blank DataSource path leaves dataSource null, so remote reads are
                        // skipped even with Enable true.
                        if (!CommonTools.isBlank(dataSourcePath)) {
                            dataSource = new DriverDataSource(new File(dataSourcePath));
                        }
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

    }

    private void reload() {
        if (configProperties != null) {
            enable = configProperties.getBoolean("Enable", false);
            String reloadDataSourcePath = configProperties.getString("DataSource");
            boolean isReload = false;
            // A blank new path sets isReload to false, so the existing data source is kept.
            if (!CommonTools.isBlank(reloadDataSourcePath)) {
                isReload = !reloadDataSourcePath.equals(dataSourcePath);
            }
            // A changed path is adopted, and a new data source built from it, only when Enable is
            // true; a Clock started disabled has no path yet.
            if (enable && isReload) {
                dataSourcePath = reloadDataSourcePath;
            }
            if (enable && isReload && !CommonTools.isBlank(dataSourcePath)) {
                dataSource = new DriverDataSource(new File(dataSourcePath));
            }
        }
    }

    private Calendar getRemoteCalendar() {
        if (enable && dataSource != null) {
            Connection conn = null;
            CacheDriverExecutor executor = null;
            try {
                // The clock's own configuration is tried first, then the data source's
                // configuration. With neither holding the SQL, there is no remote time.
                String getAppClockSql = configProperties.getString("GetAppClockSql");
                if (CommonTools.isBlank(getAppClockSql)) {
                    getAppClockSql = dataSource.getConfigProperties().getString("GetAppClockSql");
                }
                if (CommonTools.isBlank(getAppClockSql)) {
                    return null;
                }
                conn = dataSource.getConnection();
                if (conn == null) {
                    return null;
                }
                executor = new CacheDriverExecutor(conn);
                Map<String, Object> result = executor.first(getAppClockSql);
                if (result != null) {
                    // The first row must carry the time under the key app_systime_date;
                    // app_time_zone is optional.
                    Object appSystemDateObj = result.get("app_systime_date");
                    Object appTimeZoneObj = result.get("app_time_zone");
                    Long appSystemDateTime = null;
                    // The accepted types are tried in this order, and a Long is taken as
                    // milliseconds since the epoch. Any other type yields null.
                    if (appSystemDateObj instanceof java.sql.Timestamp) {
                        appSystemDateTime = ((java.sql.Timestamp) appSystemDateObj).getTime();
                    }
                    if (appSystemDateTime == null && appSystemDateObj instanceof java.sql.Date) {
                        appSystemDateTime = ((java.sql.Date) appSystemDateObj).getTime();
                    }
                    if (appSystemDateTime == null && appSystemDateObj instanceof java.util.Date) {
                        appSystemDateTime = ((java.util.Date) appSystemDateObj).getTime();
                    }
                    if (appSystemDateTime == null && appSystemDateObj instanceof Long) {
                        appSystemDateTime = (Long) appSystemDateObj;
                    }
                    if (appSystemDateTime == null) {
                        return null;
                    }

                    // With a local time of 1,000,000 ms and a remote time of 999,400 ms, the gap
                    // is 600, meaning the local clock is 600 ms ahead.
                    gap = Calendar.getInstance().getTimeInMillis() - appSystemDateTime;
                    // A blank zone from the row falls back to DefaultTimeZone, or GMT when that
                    // key is missing. TimeZone.getTimeZone also gives GMT for an ID it does not
                    // know.
                    String timeZone = CommonTools.isBlank(appTimeZoneObj) ? configProperties.getString("DefaultTimeZone", "GMT") : (String) appTimeZoneObj;
                    Calendar remoteCalendar = Calendar.getInstance();
                    TimeZone calTimeZone = TimeZone.getTimeZone(timeZone);
                    remoteCalendar.setTimeZone(calTimeZone);
                    remoteCalendar.setTimeInMillis(appSystemDateTime);
                    return remoteCalendar;
                } else {
                    return null;
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                try {
                    if (executor != null) executor.close();
                } catch (SQLException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return null;
    }

    public Calendar getCalendar() {
        // Once set, the same Calendar, and so the same moment, is returned for the life of this
        // instance.
        if (calendar != null) return calendar;
        calendar = getRemoteCalendar();
        // Disabled means the local system clock. Enabled with a failed remote read means local
        // time adjusted by gap in the default zone.
        if (calendar == null && !enable) {
            calendar = Calendar.getInstance();
        }
        if (calendar == null && enable) {
            calendar = getDefaultCalendar();
        }
        return calendar;
    }

    private Calendar getDefaultCalendar() {
        String timeZone = configProperties.getString("DefaultTimeZone", "GMT");
        // Subtracting the gap estimates the remote time. With a gap of 600 and a local time of
        // 1,000,000 ms, this gives 999,400. When the remote read failed before gap was computed,
        // the gap is 0 and local time is used unchanged.
        long msGap = Calendar.getInstance().getTimeInMillis() - gap;
        Calendar defaultCalendar = Calendar.getInstance();
        TimeZone calTimeZone = TimeZone.getTimeZone(timeZone);
        defaultCalendar.setTimeZone(calTimeZone);
        defaultCalendar.setTimeInMillis(msGap);
        return defaultCalendar;
    }


    public java.util.Date getDate() {
        return new java.util.Date(getCalendar().getTimeInMillis());
    }

    public long getTime() {
        return getCalendar().getTimeInMillis();
    }

    public java.sql.Date getSqlDate() {
        return new java.sql.Date(this.getTime());
    }

    public java.sql.Time getSqlTime() {
        return new java.sql.Time(this.getTime());
    }

    public java.sql.Timestamp getSqlTimestamp() {
        return new java.sql.Timestamp(this.getTime());
    }

    public LocalDate getLocalDate() {
        // The zone comes from the cached Calendar: the remote or default zone when enabled, the
        // JVM default when disabled.
        ZoneId zoneId = getCalendar().getTimeZone().toZoneId();
        return Instant.ofEpochMilli(this.getTime()).atZone(zoneId).toLocalDate();
    }

    public LocalDateTime getLocalDateTime() {
        ZoneId zoneId = getCalendar().getTimeZone().toZoneId();
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(this.getTime()), zoneId);
    }

    /**
     * Returns the static data source shared by every Clock; it is null until an init with Enable
     * true and a non-blank DataSource path has built one.
     */
    public static DriverDataSource getDataSource() {
        return dataSource;
    }

    public static ConfigProperties getConfigProperties() {
        return configProperties;
    }
}
