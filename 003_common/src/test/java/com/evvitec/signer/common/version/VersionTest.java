package com.evvitec.signer.common.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class VersionTest {

    @Test
    public void readsTheShippedVersionResource() {
        assertNotEquals("0.0", Version.INSTANCE.getFullVersion());
        assertEquals("signer-common", Version.INSTANCE.getProductName());
    }
}
