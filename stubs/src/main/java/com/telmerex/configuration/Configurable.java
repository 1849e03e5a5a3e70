/* Stand-in for the maker's configuration library: something configured from a configuration element. */
package com.telmerex.configuration;

public interface Configurable {

    void configure(Configuration configuration) throws ConfigurationException;
}
