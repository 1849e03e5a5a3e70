/* Stand-in for the maker's heartbeat monitor: the service's thread group and its heartbeat thread. */
package com.telmerex.monitor.heartbeat.generator;

import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoredThreadGroup extends ThreadGroup {

    private static final Logger LOG = LoggerFactory.getLogger(MonitoredThreadGroup.class);

    private final String instanceId;
    private final int intervalSeconds;

    public MonitoredThreadGroup(String serviceName, String instanceId, int intervalSeconds) {
        super(serviceName);
        this.instanceId = instanceId;
        this.intervalSeconds = intervalSeconds;
    }

    /** Starts a daemon thread in this group that logs the heartbeat until the group is interrupted. */
    public void startAutomaticServiceHeartbeat() {
        Thread heartbeat = new Thread(this, this::beat, getName() + "-heartbeat");
        heartbeat.setDaemon(true);
        heartbeat.start();
    }

    private void beat() {
        try {
            while (true) {
                long now = System.currentTimeMillis();
                synchronized (HeartbeatGenerator.DEADLINES) {
                    for (Map.Entry<Thread, Long> entry : HeartbeatGenerator.DEADLINES.entrySet()) {
                        if (entry.getValue() < now && parentOf(entry.getKey().getThreadGroup())) {
                            LOG.warn("Thread {} is {} s past its heartbeat deadline", entry.getKey().getName(),
                                    (now - entry.getValue()) / 1000);
                        }
                    }
                }
                LOG.info("Service heartbeat: {} {}", getName(), instanceId);
                Thread.sleep(intervalSeconds * 1000L);
            }
        } catch (InterruptedException e) {
            LOG.info("Service heartbeat of {} stopped", getName());
        }
    }
}
