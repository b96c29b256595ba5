/*
 * Wraps AES encryption around one Cipher held in a static field. One path keeps an AES key in the
 * Android keystore under the alias in KEY_NAME; that key is created on first use from the spec
 * built in the constructor and set up through initCipher. A second path, encrypt and decrypt,
 * builds a key from kVal directly and does not touch the keystore. getInstance, getCipher,
 * encrypt, decrypt and finish all replace or clear the same static cipher, so whichever ran last
 * decides what getCipher returns. Only getInstance is synchronized.
 */
package com.talmezo.cdiengage.common;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.talmezo.cdiengage.CDIEngageApplication;
import com.talmezo.cdiengage.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionManager {
    private static String KEY_NAME;
    private static String kVal = "REPLACE_WITH_KEY";
    private static KeyGenParameterSpec spec;
    private static KeyStore keyStore;
    private static Cipher cipher;
    private static final Logger logger = LoggerFactory.getLogger("EncryptionManager");
    private static EncryptionManager instance = null;

    /**
     * The instance is created once, but every call re-initializes the shared cipher in encrypt
     * mode and ignores initCipher's result. The random IV made here is never read, because encrypt
     * mode does not use it.
     */
    public static synchronized EncryptionManager getInstance() {
        if (instance == null) {
            instance = new EncryptionManager(kVal);
        }
        SecureRandom r = new SecureRandom();
        byte[] mIv = r.generateSeed(16);
        initCipher(true, null, mIv);
        return instance;
    }

    private EncryptionManager(String akey) {
        KEY_NAME = akey;
        // The spec fixes the alias given here, so generateKey keeps creating the key under that
        // alias even after setKeyName changes the alias initCipher looks up. The key is 256-bit
        // AES for CBC with PKCS7 padding and needs no user authentication.
        spec = new KeyGenParameterSpec.Builder(KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setKeySize(256)
                .setUserAuthenticationRequired(false)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                .build();
    }

    public static void generateKey() throws EncryptionManagerException {
        try {
            logger.info("generate key invoked");
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            KeyGenerator keyGenerator;
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Loading with null initializes the Android keystore, which takes no stream or
            // password; the key is then generated under the spec's alias.
            keyStore.load(null);
            keyGenerator.init(spec);
            keyGenerator.generateKey();
        } catch (KeyStoreException
                | NoSuchAlgorithmException
                | NoSuchProviderException
                | InvalidAlgorithmParameterException
                | CertificateException
                | IOException exc) {
            logger.error("Error in generateKey", exc);
            throw new EncryptionManagerException(exc);
        }
    }

    public static boolean initCipher(boolean encryptMode, byte[] bytes, byte[] iv) {
        try {

            if (keyStore == null) {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            }
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);

            // The transformation comes from a string resource and must match the keystore key, or
            // the init calls below fail.
            cipher = Cipher.getInstance(CDIEngageApplication.getAppContext().getString(R.string.algorithm));
            logger.debug("initializing cipher");

            if (key == null) {
                try {
                    logger.debug("key is null hence generating the key and storing in keystore");
                    generateKey();
                    key = (SecretKey) keyStore.getKey(KEY_NAME, null);
                } catch (Exception exc) {
                    logger.error("Error in generating the key", exc);
                    return false;
                }
            }
            logger.debug("key :" + spec + "," + key);
            if (encryptMode) {
                logger.info("init cipher in encrypt mode");
                try {
                    // Without an IV argument the provider generates one, available from
                    // cipher.getIV(); decrypting later needs that same IV.
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                } catch (Exception exc) {
                    // Regenerate the key in the keystore when the cipher rejects the stored one
                    try {
                        logger.info("key is null hence generating the key and storing in keystore");
                        // On any init failure the key is regenerated once and init is retried; a
                        // second failure returns false.
                        generateKey();
                        key = (SecretKey) keyStore.getKey(KEY_NAME, null);
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                    } catch (Exception exc2) {
                        logger.error("Error in generating the key", exc2);
                        return false;
                    }
                }
            } else {
                // Decrypt mode needs a non-null IV; a null one throws NullPointerException here,
                // and none of the catches below handle it.
                logger.info("ivlength:" + iv.length);
                IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
                cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            }
        } catch (NoSuchAlgorithmException exc) {
            logger.error("Failed to get cipher", exc);
            throw new RuntimeException("Failed to get Cipher", exc);
        } catch (NoSuchPaddingException exc) {
            logger.error("Failed to get cipher", exc);
            throw new RuntimeException("Failed to get Cipher", exc);
        } catch (InvalidAlgorithmParameterException exc) {
            logger.error("Error in InvalidAlgorithmParameterException", exc);
            return false;
        } catch (KeyPermanentlyInvalidatedException exc) {
            logger.error("Error in KeyPermanentlyInvalidatedException", exc);
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | InvalidKeyException exc1) {
            logger.error("Error in initCipher", exc1);
            throw new RuntimeException("Failed to init Cipher", exc1);
        }
        return true;
    }



    public Cipher getCipher() {
        // The cipher is null only before any init or after finish; re-initializing here uses the
        // keystore key in encrypt mode.
        if (cipher == null) {
            logger.debug("again init getCipher");
            SecureRandom r = new SecureRandom();
            byte[] mIv = r.generateSeed(16);
            initCipher(true, null, mIv);
        }
        return cipher;
    }

    public byte[] encrypt(String strToEncrypt) throws Exception {
        logger.debug("encrypt password in  progress using");
        // getBytes uses the platform default charset, and AES accepts only a 16, 24 or 32 byte
        // key, so any other length makes init throw InvalidKeyException. The IV is sixteen zero
        // bytes, so equal inputs give equal output.
        SecretKey secretKey = new SecretKeySpec(kVal.getBytes(), "AES");

        cipher = Cipher.getInstance(CDIEngageApplication.getAppContext().getString(R.string.algorithm));
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
        return cipher.doFinal(strToEncrypt.getBytes());
    }

    public String decrypt(byte[] strToDecrypt, byte[] iv) throws Exception {
        SecretKey secretKey = new SecretKeySpec(kVal.getBytes(), "AES");
        cipher = Cipher.getInstance(CDIEngageApplication.getAppContext().getString(R.string.algorithm));
        // The iv argument is not used; decryption assumes the same sixteen-zero-byte IV that
        // encrypt applies.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
        byte[] plaintext = cipher.doFinal(strToDecrypt);
        return new String(plaintext);
    }

    public void setKeyName(String akeyname) {
        KEY_NAME = akeyname;
    }

    private static class EncryptionManagerException extends Exception {
        public EncryptionManagerException(Exception exc) {
            super(exc);
        }
    }

    public byte[] finish() throws BadPaddingException, IllegalBlockSizeException {
        byte[] r = null;
        // doFinal with no input completes whatever operation the shared cipher holds. Clearing the
        // field afterwards makes the next getCipher re-initialize from the keystore.
        if (cipher != null) r = cipher.doFinal();
        cipher = null;
        return r;
    }
}
