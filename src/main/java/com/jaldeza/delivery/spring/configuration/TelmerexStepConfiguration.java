/*
 * Spring configuration that scans three packages for components, excluding @Configuration classes
 * found there.
 */
package com.jaldeza.delivery.spring.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = {"com.telmerex.deployer", "com.jaldeza.delivery.deployer.steps", "com.jaldeza.delivery.deployer.binarystorage"},
        excludeFilters = @ComponentScan.Filter(Configuration.class))
public class TelmerexStepConfiguration
{
}
