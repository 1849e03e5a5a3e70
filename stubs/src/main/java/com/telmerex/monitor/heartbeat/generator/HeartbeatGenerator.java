/* Stand-in for the maker's heartbeat monitor: per-thread heartbeat deadlines kept in memory. */
package com.telmerex.monitor.heartbeat.generator;

import com.telmerex.configuration.Configuration;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class HeartbeatGenerator {

    /** Seconds between service heartbeats when Monitoring has no HeartbeatInterval. */
    static final int DEFAULT_INTERVAL = 60;

    /** Thread to the time (ms) by which it promised its next heartbeat; dead threads drop out. */
    static final Map<Thread, Long> DEADLINES = Collections.synchronizedMap(new WeakHashMap<>());

    private HeartbeatGenerator() {
    }

    /** Reads {@code HeartbeatInterval} (seconds) from the Monitoring element. */
    public static MonitoredThreadGroup createMonitoredThreadGroup(Configuration monitoring, String serviceName,
            String instanceId) {
        return new MonitoredThreadGroup(serviceName, instanceId,
                monitoring.getAttributeAsInt("HeartbeatInterval", DEFAULT_INTERVAL));
    }

    /** The current thread promises its next heartbeat within the given number of seconds. */
    public static void registerThreadHeartbeat(int seconds) {
        DEADLINES.put(Thread.currentThread(), System.currentTimeMillis() + seconds * 1000L);
    }

    public static void registerThreadTerminating() {
        DEADLINES.remove(Thread.currentThread());
    }
}
