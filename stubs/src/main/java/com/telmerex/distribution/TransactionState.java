/* Stand-in for the maker's distribution library: the state recorded in a step's notification message. */
package com.telmerex.distribution;

public enum TransactionState {
    FAILED
}
