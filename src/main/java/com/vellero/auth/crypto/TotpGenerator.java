package com.vellero.auth.crypto;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.GeneralSecurityException;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * a simple class which is used to generate cycling pass
 */
public final class TotpGenerator {

    // members
	private static long seedTime = 0;
    private static long timeStepSeconds = 60;
    private static final int[] DIGITS_POWER
    // 0 1  2   3    4     5      6       7        8
    = {1,10,100,1000,10000,100000,1000000,10000000,100000000};


    private static String computeOtp(final byte[] secret, String sc, final int codeDigits, String crypto) {
        while (sc.length() < 16) 
        {
            sc = "0" + sc;
        }
        // Get the HEX in a Byte[]
        byte[] msg = sc.getBytes();
        byte[] hash = hmac(crypto, secret, msg);
        // put selected bytes into a result int
        int offset = hash[hash.length - 1] & 0xf;

        int binary =
            ((hash[offset] & 0x7f) << 24) |
            ((hash[offset + 1] & 0xff) << 16) |
            ((hash[offset + 2] & 0xff) << 8) |
            (hash[offset + 3] & 0xff);
        // always six digits
        int otp = binary % DIGITS_POWER[6];
        String result = Integer.toString(otp);
        while (result.length() < 6) 
        {
            result = "0" + result;
        }
        return result;
    }

    /**
     * This method generates an TOTP value for the given token
     *
     * @param shared_secret a binary key
     * @return a Vector holding the code as a numeric String in base 10
     */
    public static Vector generateOtps(final int startOffset, final int windowSize, final byte[] shared_secret)
    {
        Vector Otps = new Vector(); 
        try {
            
        	long Time = CryptoHelper.currentTime();

             // Get the HEX of the Value of the Time
             long counter =(long) Time/ 1000 / timeStepSeconds;
             // only the current time step is used
             for (int i = 0; i <= 0; ++i) {                        
                String steps1 = "0";
                steps1 = Long.toHexString(counter).toUpperCase();
                while (steps1.length() < 16) 
                {
                    steps1 = "0" + steps1;
                }            	
                Otps.addElement(computeOtp(shared_secret, steps1, 6, "HmacSHA1"));
             }
        } catch (Exception e) 
        {
            System.out.println("Error : " + e);
        }
        return Otps;
    }

    private static byte[] hmac(String crypto, byte[] keyBytes,byte[] text)
    {
        try {
            Mac hmac;
            hmac = Mac.getInstance(crypto);
            SecretKeySpec macKey =new SecretKeySpec(keyBytes, "RAW");
            hmac.init(macKey);
            return hmac.doFinal(text);
          } 
        catch (GeneralSecurityException gse) 
          {
            throw new UndeclaredThrowableException(gse);
          }
    }
}
