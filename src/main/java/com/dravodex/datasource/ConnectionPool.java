/*
 * Tracks pooled JDBC connections, each identified everywhere by its hashCode. CONNECTION_POOL is
 * the idle queue: add() and freed() store a hash code under a fresh System.nanoTime() key, and
 * getConnection() takes the entry with the smallest key, so idle connections are handed out
 * oldest-first. The five mark maps hold the Connection object, when it opened, when its current
 * use began, when it last became idle and which thread holds it. getConnection() and freed()
 * update these marks as a connection leaves and re-enters the queue, and removeAll() drops it from
 * every map. Every method is synchronized on the pool instance.
 */
package com.dravodex.datasource;

import com.dravodex.log.LoggerFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * 连接池
 */
public class ConnectionPool {

    /**
     * Idle queue from insertion-time nanoTime key to connection hash code; add() and freed()
     * insert a hash code only when it is not already present.
     */
    private final Map<Long, Integer> CONNECTION_POOL = new ConcurrentHashMap<>();
    private final Map<Integer, String> CONNECTION_THREAD_MARK = new ConcurrentHashMap<>();
    private final Map<Integer, Connection> CONNECTION_MARK = new ConcurrentHashMap<>();
    private final Map<Integer, Date> CONNECTION_OPENED_AT_MARK = new ConcurrentHashMap<>();
    private final Map<Integer, Date> CONNECTION_USING_AT_MARK = new ConcurrentHashMap<>();
    private final Map<Integer, Date> CONNECTION_IDLE_BEGIN_MARK = new ConcurrentHashMap<>();

    /**
     * Returns a synchronized view over the live idle queue, not a copy; the view locks on itself
     * rather than on this pool, and writes through it change the queue.
     */
    public synchronized Map map() {
        return Collections.synchronizedMap(CONNECTION_POOL);
    }

    /**
     * Sorting the nanoTime keys puts hash codes in insertion order, oldest first: keys 500→11 and
     * 200→22 give [22, 11]. A new list is built on every call.
     */
    public synchronized List<Integer> list() {
        List<Integer> list = new ArrayList<>();
        List<Long> klist = Collections
                .synchronizedMap(CONNECTION_POOL)
                .keySet()
                .stream()
                .sorted()
                .collect(Collectors.toList());
        for (Long k : klist) {
            list.add(CONNECTION_POOL.get(k));
        }
        return list;
    }

    public synchronized int size() {
        return Collections.synchronizedMap(CONNECTION_POOL).keySet().size();
    }

    /**
     * Returns false and changes nothing when the hash code is already queued. The retry loop
     * matters only if two insertions read the same nanoTime value. Opened-at and idle-begin share
     * one Date, so a new connection counts as idle from the moment it opened.
     */
    protected synchronized boolean add(Connection conn) {
        Integer connHashCode = conn.hashCode();
        if (!contains(connHashCode)) {
            Long newKey = System.nanoTime();
            while (CONNECTION_POOL.containsKey(newKey)) {
                newKey = System.nanoTime();
            }
            Date openedAt = new Date();
            //初始化空闲时间
            CONNECTION_IDLE_BEGIN_MARK.put(connHashCode, openedAt);
            //初始化连接创建时间标记
            CONNECTION_OPENED_AT_MARK.put(connHashCode, openedAt);
            //初始化已创建/打开的连接对象标记
            CONNECTION_MARK.put(connHashCode, conn);
            //加入连接池时，只放入连接的hashCode
            CONNECTION_POOL.put(newKey, connHashCode);
            return true;
        }
        return false;
    }


    /**
     * Requeues a returned connection at the tail. The idle clock restarts even when the hash code
     * was already queued, so a double release keeps one queue entry but gets a later idle start.
     */
    protected synchronized void freed(Integer connHashCode) {
        if (!contains(connHashCode)) {
            Long newKey = System.nanoTime();
            while (CONNECTION_POOL.containsKey(newKey)) {
                newKey = System.nanoTime();
            }
            CONNECTION_POOL.put(newKey, connHashCode);
        }
        //设置空闲开始时间
        CONNECTION_IDLE_BEGIN_MARK.put(connHashCode, new Date());
    }

    /**
     * Clears every mark as well as the queue entry, so getOpenConnectionSize() stops counting the
     * connection.
     */
    protected synchronized void removeAll(Integer connHashCode) {
        CONNECTION_MARK.remove(connHashCode);
        CONNECTION_OPENED_AT_MARK.remove(connHashCode);
        CONNECTION_USING_AT_MARK.remove(connHashCode);
        CONNECTION_IDLE_BEGIN_MARK.remove(connHashCode);
        CONNECTION_THREAD_MARK.remove(connHashCode);
        remove(connHashCode);
    }

    protected synchronized Boolean remove(Integer connHashCode) {
        List klist = new ArrayList(Collections.synchronizedMap(CONNECTION_POOL).keySet());
        // The Integer -1 is a sentinel: queue keys are Long and Long.equals(Integer) is false, so
        // even a key of -1L cannot be mistaken for "not found".
        Object rmKey = -1;
        int size = klist.size();
        for (int i = 0; i < size; i++) {
            Object key = klist.get(i);
            Object hashCode = CONNECTION_POOL.get(key);
            if (hashCode.equals(connHashCode)) {
                rmKey = key;
                break;
            }
        }
        if (rmKey.equals(-1)) {
            return false;
        }
        Object rmHashCode = CONNECTION_POOL.remove(rmKey);
        return rmHashCode != null;
    }

    /**
     * Looks only at the idle queue; a connection currently handed out is not contained even though
     * its marks remain.
     */
    public synchronized boolean contains(Integer connHashCode) {
        return list().contains(connHashCode);
    }


    /**
     * On an empty queue list().get(0) throws IndexOutOfBoundsException, which is logged and turned
     * into null.
     */
    private synchronized Integer get() {
        //取出第一个连接
        try {
            Integer hashCode = list().get(0);
            //取出后即从连接池中移除
            remove(hashCode);
            return hashCode;
        } catch (Exception e) {
            //比如连接池为空时，取不到值
            LoggerFactory.getLogger(ConnectionPool.class).error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Counts opened-at marks, so idle and in-use connections both count.
     */
    public synchronized Integer getOpenConnectionSize() {
        return Collections.synchronizedMap(CONNECTION_OPENED_AT_MARK).keySet().size();

    }

    public synchronized Map<Integer, Date> getConnectionOpenedAtMark() {
        return Collections.synchronizedMap(CONNECTION_OPENED_AT_MARK);
    }

    protected synchronized Object removeConnectionOpenedAtMark(Integer hashCode) {
        return CONNECTION_OPENED_AT_MARK.remove(hashCode);
    }

    protected synchronized Object setConnectionOpenedAtMark(Integer hashCode, Date date) {
        return CONNECTION_OPENED_AT_MARK.put(hashCode, date);
    }

    public synchronized Map<Integer, Date> getConnectionUsingAtMark() {
        return Collections.synchronizedMap(CONNECTION_USING_AT_MARK);
    }

    protected synchronized Object removeConnectionUsingAtMark(Integer hashCode) {
        return CONNECTION_USING_AT_MARK.remove(hashCode);
    }

    protected synchronized Object setConnectionUsingAtMark(Integer hashCode, Date date) {
        return CONNECTION_USING_AT_MARK.put(hashCode, date);
    }

    protected synchronized Map<Integer, Connection> getConnectionMark() {
        return Collections.synchronizedMap(CONNECTION_MARK);
    }


    /**
     * Returns null when the queue is empty, and also when the dequeued hash code has no Connection
     * mark. Removing the idle-begin mark is what sets an in-use connection apart in
     * getConnectionIdleBeginMark().
     */
    protected synchronized Connection getConnection() {
        //设置当前线程信息
        Thread ct = Thread.currentThread();
        String tn = ct.getName();
        long tid = ct.getId();

        Integer hashCode = get();
        if (hashCode == null) {
            return null;
        }
        //标记开始使用时间
        CONNECTION_USING_AT_MARK.put(hashCode, new Date());
        //注意，使用的时候，即设置空闲时间为空
        CONNECTION_IDLE_BEGIN_MARK.remove(hashCode);
        //标记当前连接属于哪个线程使用
        CONNECTION_THREAD_MARK.put(hashCode, String.format("%s-%s", tn, tid));
        //注意，获取时候不需要remove，因为标记的连接还是一直存在的
        return CONNECTION_MARK.get(hashCode);
    }

    protected synchronized Object removeConnectionMark(Integer hashCode) {
        return CONNECTION_MARK.remove(hashCode);
    }

    protected synchronized Object setConnectionMark(Integer hashCode, Connection conn) {
        return CONNECTION_MARK.put(hashCode, conn);
    }

    public synchronized Map<Integer, Date> getConnectionIdleBeginMark() {
        return Collections.synchronizedMap(CONNECTION_IDLE_BEGIN_MARK);
    }

    protected synchronized Object removeConnectionIdleBeginMark(Integer hashCode) {
        return CONNECTION_IDLE_BEGIN_MARK.remove(hashCode);
    }

    protected synchronized Object setConnectionIdleBeginMark(Integer hashCode, Date date) {
        return CONNECTION_IDLE_BEGIN_MARK.put(hashCode, date);
    }

    public synchronized Map<Integer, String> getConnectionThreadMark() {
        return Collections.synchronizedMap(CONNECTION_THREAD_MARK);
    }
}
