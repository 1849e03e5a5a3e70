/* Stand-in for the host deployer service's simple implementation: step data holding bytes (a serialized object). */
package com.jaldeza.delivery.deployer.impl.model.step;

import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class BlobStepData implements StepData {

    private final String key;
    private final byte[] value;

    public BlobStepData(String key, byte[] value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    /** A fresh stream over the bytes. */
    public InputStream getValue() {
        return new ByteArrayInputStream(value);
    }
}
