package com.evvitec.signer.common.utils;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;

public class SignerDataFolderTest {

    @After
    public void clearProperty() {
        System.clearProperty("signer.configuration.dir");
    }

    @Test
    public void configurationPathFromPropertyElseProgramDataFolder() throws Exception {
        System.setProperty("signer.configuration.dir", "/etc/signer");
        assertEquals(Paths.get("/etc/signer"), SignerDataFolder.getConfigurationPath());

        System.clearProperty("signer.configuration.dir");
        assertEquals(Paths.get(SignerDataFolder.getSignerProgramDataFolder()), SignerDataFolder.getConfigurationPath());
    }
}
