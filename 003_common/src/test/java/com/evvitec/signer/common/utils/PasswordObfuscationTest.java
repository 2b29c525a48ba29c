package com.evvitec.signer.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PasswordObfuscationTest {

    @Test
    public void deobfuscateGivesThePasswordBack() throws Exception {
        String obfuscated = PasswordObfuscation.obfuscatePassword("s3cret pässword");
        assertFalse(obfuscated.contains("s3cret"));
        assertEquals("s3cret pässword", PasswordObfuscation.deobfuscatePassword(obfuscated));
        assertEquals("s3cret pässword", PasswordObfuscation.deobfuscatePassword(obfuscated.toUpperCase()));
    }
}
