package com.ea.eadp.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import testsupport.Launch;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Launch.freshProcess();
        setStatic(NotificationService.class, "ms_instance", null);
        setStatic(EncryptionManager.class, "s_isInitialized", false);
        setStatic(EncryptionManager.class, "s_aead", null);
        context = RuntimeEnvironment.getApplication();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void encryptedTextDecryptsBackUnderTheKeystoreKey() {
        String secret = "{\"apiSecret\":\"s3cret\"}";
        String hex = EncryptionManager.encrypt(context, secret);
        assertNotNull(hex);
        assertFalse(hex.contains("s3cret"));
        assertEquals(secret, EncryptionManager.decrypt(context, hex));
    }
}
