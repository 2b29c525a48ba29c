/*
 * Resolves the folders where the signer keeps per-user data and configuration. On Windows, paths
 * are built from the APPDATA or ALLUSERSPROFILE environment variable plus an Evvitec subfolder and
 * then a Signer subfolder. On other platforms every lookup returns the current directory ".".
 * Failures surface as FileNotFoundException, and getConfigurationPath lets the
 * signer.configuration.dir system property override the program data location.
 */
package com.evvitec.signer.common.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SignerDataFolder {

    /**
     * System property for overriding the default configuration folder.
     */
    private static final String CONFIGURATION_DIR_KEY = "signer.configuration.dir";

    private static String getUserDataFolder() throws FileNotFoundException {
        String userData = System.getenv("APPDATA");
        if (userData == null)
            throw new FileNotFoundException("User application data folder not found in environment variable 'APPDATA'");
        return userData;
    }

    private static String getProgramDataFolder() throws FileNotFoundException {
        String programData = System.getenv("ALLUSERSPROFILE");
        if (programData == null)
            throw new FileNotFoundException("Program data folder not found in environment variable 'ALLUSERSPROFILE'");
        return programData;
    }

    private static String getEvvitecUserDataFolder() throws FileNotFoundException {
        // mkdir creates only this one level, so a missing or unwritable parent makes it fail and
        // the method throws.
        File evvitecUserData = new File(getUserDataFolder(), "Evvitec");
        if (!evvitecUserData.exists()) {
            if (!evvitecUserData.mkdir())
                throw new FileNotFoundException("Evvitec user application data folder not found and cannot be created: " + evvitecUserData);
        }
        return evvitecUserData.getPath();
    }

    private static String getEvvitecProgramDataFolder() throws FileNotFoundException {
        File evvitecProgramData = new File(getProgramDataFolder(), "Evvitec");
        if (!evvitecProgramData.exists()) {
            if (!evvitecProgramData.mkdir())
                throw new FileNotFoundException("Evvitec program data folder not found and cannot be created: " + evvitecProgramData);
        }
        return evvitecProgramData.getPath();
    }

    /**
     * Creates the Evvitec and Signer folders under APPDATA as needed, resolving for example to
     * APPDATA\Evvitec\Signer.
     */
    public static String getSignerUserDataFolder() throws FileNotFoundException {
        if (PlatformHelper.isWindows()) {
            File signerUserData = new File(getEvvitecUserDataFolder(), "Signer");
            if (!signerUserData.exists()) {
                if (!signerUserData.mkdir())
                    throw new FileNotFoundException("Evvitec Signer user application data folder not found and cannot be created: " + signerUserData);
            }
            return signerUserData.getPath();
        } else {
            return ".";
        }
    }

    /**
     * Catches only FileNotFoundException, so callers get def whenever APPDATA is unset or a folder
     * cannot be created.
     */
    public static String getSignerUserDataFolderWithDefault(String def) {
        try {
            return getSignerUserDataFolder();
        } catch (FileNotFoundException e) {
            return def;
        }
    }

    /**
     * Unlike the user folder, the Signer subfolder is never created here: the Evvitec parent may
     * be created, but a missing Signer folder is an error.
     */
    public static String getSignerProgramDataFolder() throws FileNotFoundException {
        if (PlatformHelper.isWindows()) {
            File signerProgramData = new File(getEvvitecProgramDataFolder(), "Signer");
            if (!signerProgramData.exists())
                throw new FileNotFoundException("Evvitec Signer program data folder not found: " + signerProgramData);
            return signerProgramData.getPath();
        } else {
            return ".";
        }
    }

    /**
     * Get configuration directory used by signer
     *
     * @return the path instance
     * @throws FileNotFoundException if the program data folder cannot be found
     */
    public static Path getConfigurationPath() throws FileNotFoundException {
        // When the property is set, the program data folder is not looked up at all, so its
        // absence cannot throw.
        String configurationDir = System.getProperty(CONFIGURATION_DIR_KEY);
        return Paths.get(configurationDir != null ? configurationDir : getSignerProgramDataFolder());
    }
}
