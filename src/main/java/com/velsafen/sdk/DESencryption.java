/*
 * Encrypts and decrypts byte arrays with triple DES (DESede) in CBC mode with PKCS5 padding, using
 * a key built from a string's UTF-8 bytes. encrypt and decrypt both go through doCipher with the
 * same key and the same IV of eight zero bytes, which is what lets decrypt reverse what encrypt
 * produced.
 */
package com.velsafen.sdk;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class DESencryption  {
    private static String ENCRYPTION_ALGORITHM = "DESede/CBC/PKCS5Padding";
    private static String ENCRYPTION_KEY_TYPE = "DESede";

    private final SecretKeySpec keySpec;

    static public int MAX_KEY_LENGTH = 8;
    
    /**
     * The key length is not checked here but by Cipher.init, so a wrong-length key surfaces as
     * InvalidKeyException from encrypt or decrypt. A null key leaves bytes null, and SecretKeySpec
     * then throws IllegalArgumentException.
     */
    public DESencryption(String key)
    {
        byte[] bytes = null;
        try {
            bytes = key.getBytes("UTF8");
        }
        catch(Exception e) {}

        keySpec = new SecretKeySpec(bytes, ENCRYPTION_KEY_TYPE);
    }

    public byte[] encrypt(byte[] data)
            throws InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    NoSuchAlgorithmException,
                    BadPaddingException,
                    IllegalBlockSizeException,
                    NoSuchPaddingException {
        return doCipher(data, Cipher.ENCRYPT_MODE, keySpec);
    }

    public byte[] decrypt(byte[] data)
            throws InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    NoSuchAlgorithmException,
                    BadPaddingException,
                    IllegalBlockSizeException,
                    NoSuchPaddingException {
        return doCipher(data, Cipher.DECRYPT_MODE, keySpec);
    }

    /**
     * A new Cipher is built on every call, so no cipher state carries between calls. Padding is
     * always added, up to the next multiple of 8 bytes: 5 bytes encrypt to 8, and 8 bytes encrypt
     * to 16. Decrypt input whose length is not a multiple of 8 throws IllegalBlockSizeException.
     */
    private byte[] doCipher(byte[] data, int mode, SecretKeySpec keySpec)
            throws InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    NoSuchAlgorithmException,
                    BadPaddingException,
                    IllegalBlockSizeException,
                    NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        cipher.init(mode, keySpec, new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }
}
