/*
 * Wraps a Triple DES CBC cipher with PKCS5 padding for streamed encryption. open builds the key
 * and IV from a string pair, update encrypts chunks as they arrive, and finish returns the padded
 * last block and closes the provider. Calls go open, any number of updates, then finish. update
 * and finish return null when the provider is not open.
 */
package com.talmezo.cdiengage.numbers;

import android.util.Pair;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class NumberProvider {
    private Cipher cipher;
    public void open(Pair<String,String> chkPair)
        throws InvalidKeyException, NoSuchAlgorithmException,
               InvalidKeySpecException, NoSuchPaddingException,
               InvalidAlgorithmParameterException {
        byte[] chKeyData = chkPair.first.getBytes();
        byte[] desKeyData = new byte[24];
        for (int i = 0; i < 24; i++) {
            // Each of the first 24 bytes is shifted by its index, e.g. 65 at index 3 becomes 68; a
            // string shorter than 24 bytes throws ArrayIndexOutOfBoundsException.
            desKeyData[i] = (byte)(chKeyData[i] + i);
        }
        byte[] chIVData = chkPair.second.getBytes();
        byte[] desIVData = new byte[8];
        for (int i = 0; i < 8; i++) {
            // The IV uses the same shift on the first 8 bytes of the second string.
            desIVData[i] =  (byte)(chIVData[i] +i);
        }
        DESedeKeySpec keySpec = new DESedeKeySpec(desKeyData);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = keyFactory.generateSecret(keySpec);
        IvParameterSpec ivSpec = new IvParameterSpec(desIVData);
        // Triple DES in CBC mode, to match the 24-byte key and the 8-byte IV.
        String trans = "DESede/CBC/PKCS5Padding";
        cipher = Cipher.getInstance(trans);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
    }
    public byte[] update(byte[] msg) {
        byte[] result = null;
        if(cipher != null) {
            // Cipher.update returns null when the input is too short to complete a block.
            result = cipher.update(msg);
        }
        return result;
    }
    public byte[] finish() throws BadPaddingException, IllegalBlockSizeException {
        byte[] result = null;
        if(cipher != null) {
            result = cipher.doFinal();
        }
        // Reached only when doFinal succeeds; afterwards open must be called again before update
        // returns data.
        cipher = null;
        return result;
    }
}
