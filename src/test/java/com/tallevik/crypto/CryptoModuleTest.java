/*
 * Checks that the crypto module's encryption resolves with Base64 text that an independent
 * AES/CBC/PKCS5Padding decryption turns back into the plain text, using the same key and the fixed
 * IV string shown. It also checks that encryption still resolves when no activity is current.
 */
package com.tallevik.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.tallevik.Start;
import com.tallevik.stubs.JsPromise;
import com.tallevik.stubs.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CryptoModuleTest {
    @Test
    public void encryptionMatchesAesCbcWithZeroIv() throws Exception {
        Start.launch();
        CryptoModule crypto = JsSide.nativeModule("CryptoModule");
        JsPromise promise = new JsPromise();
        crypto.encryption("0123456789abcdef", "hello shoteyes", promise);
        while (!promise.isSettled()) ShadowLooper.idleMainLooper();

        // Decrypts with the JCE instead of the module, so the test fixes the cipher mode, padding
        // and IV.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"),
            new IvParameterSpec("0000000000000000".getBytes()));
        // The ciphertext is Base64 with no line breaks, so it is decoded with NO_WRAP.
        assertEquals("hello shoteyes", new String(cipher.doFinal(Base64.decode((String) promise.value, Base64.NO_WRAP))));
    }

    @Test
    public void encryptionSettlesWithNoActivity() throws Exception {
        // Taking the activity through to destroy leaves the React context with no current
        // activity.
        Start.launch().pause().stop().destroy();
        assertNull(JsSide.context.getCurrentActivity());
        CryptoModule crypto = JsSide.nativeModule("CryptoModule");
        JsPromise promise = new JsPromise();
        crypto.encryption("0123456789abcdef", "hello shoteyes", promise);
        // Polls up to 100 times at 20 ms, about two seconds, idling the main looper each time so
        // work posted there can run.
        for (int i = 0; i < 100 && !promise.isSettled(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(promise.resolved);
    }
}
