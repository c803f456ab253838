/*
 * Runs a raw RSA operation with a public key built from a modulus byte array and an integer
 * exponent, and makes random hex strings from a secure generator. RSAPublicCrypto builds the key
 * through KeyFactory, runs a single Cipher call in the requested direction, and returns null when
 * any of its caught checked exceptions occurs.
 */
package com.velsafen.sdk;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

class RSAEncryptDecrypt {

    /**
     * The two mode codes are compared only in RSAPublicCrypto, where any value other than
     * RSA_ENCRYPT_MODE selects Cipher.DECRYPT_MODE.
     */
    public static final int RSA_ENCRYPT_MODE = 1;
    public static final int RSA_DECRYPT_MODE = 2;

    ///////////*** Protected ***///////////

    protected static String generateRandomKey(int length) {

        // length counts random bytes drawn from SecureRandom, not characters of the returned hex
        // string.
        SecureRandom rand = new SecureRandom();
        byte[] random = new byte[length];

        rand.nextBytes(random);
        return Helper.Bytes2HexString(random);
    }

    /**
     * Prints the input sizes and the key values, then returns the cipher output, or null after
     * printing the stack trace of a key, algorithm, padding or block-size failure.
     */
    protected static byte[] RSAPublicCrypto(byte[] bModulus, int iExponent, byte[] bInputData, int RSA_MODE) {
        System.out.println("modulus length:" + bModulus.length);
        System.out.println("input length:" + bInputData.length);
        // Signum 1 reads the bytes as unsigned, so a leading byte of 0x80 or more still gives a
        // positive modulus instead of a negative one.
        BigInteger modulus = new BigInteger(1, bModulus);
        // Converting through a decimal string gives the same value as the int, so 65537 becomes
        // the BigInteger 65537.
        BigInteger exponent = new BigInteger(String.valueOf(iExponent),10);

        System.out.println("exp:"+exponent.toString());
        System.out.println("mod:"+modulus.toString());

        byte[] outputData = null;

        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(modulus, exponent);
            RSAPublicKey pubKey = (RSAPublicKey) factory.generatePublic(pubSpec);

            // With NoPadding the input is treated as a raw number, so it must be no longer than
            // the modulus in bytes or doFinal throws IllegalBlockSizeException.
            Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
            if(RSA_MODE==RSA_ENCRYPT_MODE)   rsa.init(Cipher.ENCRYPT_MODE, pubKey);
            else    rsa.init(Cipher.DECRYPT_MODE, pubKey);
            outputData = rsa.doFinal(bInputData);
            return outputData;



        } catch (InvalidKeySpecException ex) {
            ex.printStackTrace();
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (NoSuchPaddingException ex) {
            ex.printStackTrace();
        }  catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        // Reached only after one of the catch blocks above has handled an exception.
        return null;
    }
}
