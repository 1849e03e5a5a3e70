/*
 * One unit of work run against a deployer transaction, yielding T.
 */
package com.telmerex.deployer;

import com.telmerex.distribution.deployer.DeployerTransaction;

public interface DeployerStep<T> {
    public T doWork(DeployerTransaction transaction) throws ProcessingException;
}
