/* Stand-in for the host deployer service's API: gives the binary storage the steps work in. */
package com.jaldeza.delivery.deployer.api.binarystorage;

public interface StorageSelector {

    BinaryStorage getBinaryStorage();
}
