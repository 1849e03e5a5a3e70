/* Stand-in for the maker's cache channel: the remote cache event channel. */
package com.telmerex.cache;

/**
 * The channel to the remote cache-channel service.
 */
public interface CacheChannel {

    /** @return whether the remote cache-channel service can be reached */
    boolean isServiceValid();
}
