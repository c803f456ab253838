package com.vellero.auth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.vellero.auth.crypto.CryptoHelper;
import com.vellero.config.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The auth library's one-time codes, AES and RSA helpers, through its public calls. */
@RunWith(RobolectricTestRunner.class)
public class AuthHelpersTest {

    @Test
    public void oneTimeCodesComeFromTheSessionKeyAndTheFourDigitPin() {
        AppConstants.aesKey = "K7M2Q9R4T6W8Y3Z5";
        assertTrue(AuthManager.getOtp().matches("\\d{6}"));
        assertEquals(AuthManager.getPinOtp("2468"), AuthManager.getPinOtp("2468"));
        assertNotEquals(AuthManager.getPinOtp("2468"), AuthManager.getPinOtp("1122"));
        assertEquals("INCORRECT PIN", AuthManager.getPinOtp("246"));
    }

    @Test
    public void aesWithTheSessionKeyRoundTrips() throws Exception {
        AppConstants.aesKey = "K7M2Q9R4T6W8Y3Z5";
        String hex = AuthManager.encryptAes("4761739001010010");
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AppConstants.aesKey.getBytes(), "AES"));
        assertEquals("4761739001010010", new String(aes.doFinal(java.util.HexFormat.of().parseHex(hex)), "UTF-8"));
        assertEquals("4761739001010010", AuthManager.decryptAes(hex));
    }

    @Test
    public void rsaEncryptsForThePemKeysHolder() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keys = gen.generateKeyPair();
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
        byte[] sealed = CryptoHelper.getInstance().rsaEncrypt(CryptoHelper.getInstance().decodePublicKey(pem), "{\"login\":\"ann\"}".getBytes());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertArrayEquals("{\"login\":\"ann\"}".getBytes(), rsa.doFinal(sealed));
    }
}
