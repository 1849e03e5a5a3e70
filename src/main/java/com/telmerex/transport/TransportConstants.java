package com.telmerex.transport;

/**
 * Base of the transport constant interfaces.
 */
public interface TransportConstants {
}
