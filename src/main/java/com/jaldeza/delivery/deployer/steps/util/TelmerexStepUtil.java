/*
 * Static helpers that pipeline steps use to read step data keyed by the context's execution id.
 * isInWait reads an optional "InWait" flag, and getPackageUnzipLocation uses it to choose between
 * the "WaitLocation" and "UnzipLocation" strings. createPackageFileName builds a zip name from the
 * execution id and the first verb. findOriginalCause strips ProcessingException wrappers from an
 * exception chain.
 */
package com.jaldeza.delivery.deployer.steps.util;

import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.api.processing.pipeline.StepDataProvider;
import com.jaldeza.delivery.deployer.impl.model.step.BooleanStepData;
import com.jaldeza.delivery.deployer.impl.model.step.StringStepData;
import com.telmerex.util.TCMURI;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.text.ParseException;
import java.util.Optional;

public class TelmerexStepUtil
{
    private TelmerexStepUtil()
    {
    }

    public static boolean isInWait(final ProcessingContext context, final StepDataProvider provider) throws ProcessingException
    {
        Optional<BooleanStepData> packageInWaitSD = provider.findSingleStepData(context.getExecutionId(), "InWait", BooleanStepData.class);

        // Missing step data counts as not waiting.
        return packageInWaitSD.isPresent() ? packageInWaitSD.get().getValue() : false;
    }

    public static File getPackageUnzipLocation(final ProcessingContext context, final StepDataProvider provider) throws ProcessingException
    {
        String packageUnzipProperty = "UnzipLocation";

        if (isInWait(context, provider))
        {
            packageUnzipProperty = "WaitLocation";
        }

        String packageLocation = provider.findMandatorySingleStepData(context.getExecutionId(), packageUnzipProperty, StringStepData.class).getValue();

        return new File(packageLocation);
    }

    public static String createPackageFileName(final ProcessingContext context) throws ProcessingException
    {
        try
        {
            // The execution id must parse as a TCMURI, and only the first verb is used, giving
            // "<safe-id>.<verb>.zip"; an empty verb collection makes next() throw
            // NoSuchElementException.
            return URIUtils.createFileSafeName(new TCMURI(context.getExecutionId())) + "." + context.getVerbs().iterator().next() + ".zip";
        }
        catch (ParseException e)
        {
            throw new ProcessingException("Error creating package file name for execution id:" + context.getExecutionId(), e);
        }
    }

    /**
     * Recurses through consecutive ProcessingException wrappers and stops at the first
     * non-ProcessingException or at a wrapper with no cause; null input returns null.
     */
    public static Throwable findOriginalCause(Throwable exception)
    {
        //It's the package processing exception which acts as a container - so ignore them
        if (exception != null && exception.getCause() != null && exception instanceof ProcessingException)
        {
            return findOriginalCause(exception.getCause());
        }
        else
        {
            return exception;
        }
    }
}
