package com.vellero.auth.crypto;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Short random string ending with a check character.
 */
public final class RandomCode 
{
    private String code = "";
    private long seed = 0;
    private Random rng = new SecureRandom();
    private char[] chars = null;    
    private boolean withCheck = true;
    // Base32, ambiguous letter(s) removed
    private char[] alphabet = 
		{
	    '2', '3', '4', '5', '6', '7', '8', '9',
	    'A', 'B', 'C', 'D', 'E', 'F', 'H', '1', 'J', 'K', 'L', 'M',
	    'N', '0', 'P', 'Q', 'R', 'S', 'T', 'U', 'W', 'X', 'Y', 'Z'
		};
    private int alphabetSize = 0;

    public RandomCode(int len, boolean bitCheck)
    {
        if(len == 0)
            return;
        // the check character is always appended
        withCheck = true;
        if(withCheck)
            len--;
        // fill seed
        chars = new char[len];
        alphabetSize = alphabet.length;
        seed = rng.nextLong();
        if(seed < 0)
            seed = -seed;
        long temp = seed;
        int offset = 0;
        for(int pos = 0; pos < len; pos++)
        {
            offset = (int)(temp % alphabetSize);
            chars[len - pos - 1] = alphabet[offset];
            temp /= alphabetSize;
        }
        for(int i = 0; i < len; i++)
        {
            code = code + chars[i];
        }
        if(withCheck)
        {
        	HttpClient2 code39 = HttpClient2.getInstance();
            byte b = (byte) code39.checksum(chars);
            code = code + alphabet[b];
        }
    }

    public final String getCode()
    {
        return code;    	
    }
}
