/*
 * Encrypts a string with AES in CBC mode for JavaScript callers and returns the ciphertext as
 * Base64 through a promise. The cipher work runs on a newly started background thread. Both the
 * result and any failure are handed back to the UI thread before the promise is settled. getName
 * supplies the name the module is registered under.
 */
package com.tallevik.crypto;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.tallevik.logger.LogModule;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoModule extends ReactContextBaseJavaModule {

    public CryptoModule(ReactApplicationContext context) {
        super(context);
    }


    @ReactMethod
    public void encryption(final String key, final String data, final Promise promise) {
        // Each call gets its own thread and the calls share no state, so several encryptions can
        // run at once without blocking the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");//algorithm/mode/padding
                    // The key bytes must be 16, 24 or 32 long for AES. Any other length raises
                    // InvalidKeyException and ends in the reject branch below.
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec("0000000000000000".getBytes()));
                    // PKCS5 padding always adds 1 to 16 bytes. So 5 input bytes give 16 bytes of
                    // ciphertext (24 Base64 characters), and 16 input bytes give 32.
                    final byte[] encrypted = cipher.doFinal(data.getBytes());
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // NO_WRAP keeps the Base64 text on a single line with no inserted line
                            // breaks.
                            promise.resolve(Base64.encodeToString(encrypted, Base64.NO_WRAP));//对二进制数据进行base64编码，返回String
                        }
                    });
                } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | InvalidAlgorithmParameterException | BadPaddingException e) {
                    LogModule.LogError("AES加密失败", e);
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            promise.reject(e);
                        }
                    });
                }
            }
        }).start();
    }


    @Override
    public String getName() {
        return "CryptoModule";
    }
}
