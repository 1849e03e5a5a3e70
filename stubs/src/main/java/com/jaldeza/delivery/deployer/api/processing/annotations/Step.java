/* Stand-in for the host deployer service's API: marks a step class; the value is its step type name. */
package com.jaldeza.delivery.deployer.api.processing.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Step {
    String value();
}
