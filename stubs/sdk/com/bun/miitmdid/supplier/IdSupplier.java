// Stand-in for the MSA MDID device-id SDK (not the real SDK): gives the device identifiers.
package com.bun.miitmdid.supplier;

public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();

    void shutDown();
}
