/* Stand-in for the maker's native service handler: identifies the running service instance. */
package com.telmerex.jni;

import com.telmerex.configuration.Configuration;
import java.lang.management.ManagementFactory;

public class ServiceHandler {

    /** The JVM's name for this process, pid@host. */
    public static String getInstanceIdentifier(Configuration configuration) {
        return ManagementFactory.getRuntimeMXBean().getName();
    }
}
