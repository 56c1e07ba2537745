/*
 * Gives each instance its own random 256-bit AES key, which is split into a 16-byte key and a
 * 16-byte IV, plus a random hex uuid. encrypt then runs AES/CBC/PKCS5Padding on the bytes it is
 * given, using those two halves. getInstance lazily builds one shared instance in the volatile
 * field.
 */
package com.mi.encrypt.internal.aes;

import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

    public String uuid;
    public byte[] aesKey;
    public byte[] encKey;
    public byte[] iv;

    public static volatile AesEncryptor instance;

    public AesEncryptor() {
        // aesKey has no initializer, so it is always null here and this branch always runs.
        if (aesKey == null || aesKey.length == 0) {
            try {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                keyGenerator.init(256);
                SecretKey secretKey = keyGenerator.generateKey();
                aesKey = secretKey.getEncoded();
                // Removing the hyphens turns the 36-character UUID string into 32 hex characters.
                uuid = UUID.randomUUID().toString().replace("-", "");
                // The 32-byte key is split into a 16-byte AES key and a 16-byte IV
                if (aesKey == null || aesKey.length != 32) {
                    throw new IllegalArgumentException("");
                }
                encKey = Arrays.copyOfRange(aesKey, 0, 16);
                if (aesKey == null || aesKey.length != 32) {
                    throw new IllegalArgumentException("");
                }
                iv = Arrays.copyOfRange(aesKey, 16, aesKey.length);
            } catch (Exception e) {
                // If key generation fails, the trace is printed and encKey and iv stay null, so
                // any later encrypt call throws.
                e.printStackTrace();
            }
        }
    }

    public static AesEncryptor getInstance() {
        if (instance == null) {
            synchronized (AesEncryptor.class) {
                // This second check, made under the class lock, lets only one of two racing
                // threads create the instance.
                if (instance == null) {
                    instance = new AesEncryptor();
                }
            }
        }
        return instance;
    }

    public byte[] encrypt(byte[] plaintext) {
        try {
            SecretKey secretKey = new SecretKeySpec(encKey, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            // PKCS5 padding rounds the output up to the next multiple of 16 bytes, so 20 bytes
            // become 32 and exactly 16 become 32.
            return cipher.doFinal(plaintext);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public ConcurrentHashMap<RSAPublicKey, String> uuidByKey = new ConcurrentHashMap<>();

    public String getUuid() {
        return uuid;
    }

    // Rethrows the original throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception passes through without being
        // declared or wrapped.
        throw (T) thrown;
    }
}
