/* Stand-in for the maker's heartbeat monitor: creates pool threads inside the monitored group. */
package com.telmerex.monitor.heartbeat.generator;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class MonitoredThreadFactory implements ThreadFactory {

    private final String poolName;
    private final MonitoredThreadGroup group;
    private final AtomicInteger count = new AtomicInteger();

    public MonitoredThreadFactory(MonitoredThreadGroup group) {
        this(group.getName(), group);
    }

    public MonitoredThreadFactory(String poolName, MonitoredThreadGroup group) {
        this.poolName = poolName;
        this.group = group;
    }

    /** Threads are named poolName-n, or groupName-n without a pool name. */
    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(group, runnable, poolName + "-" + count.incrementAndGet());
    }
}
