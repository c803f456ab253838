package com.vellero.auth.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Vector;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.DERObject;
import org.spongycastle.asn1.DEROutputStream;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x509.RSAPublicKeyStructure;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.encodings.PKCS1Encoding;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.engines.RSAEngine;
import org.spongycastle.crypto.generators.DESedeKeyGenerator;
import org.spongycastle.crypto.generators.RSAKeyPairGenerator;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.RSAKeyParameters;
import org.spongycastle.util.encoders.Base64;

public final class CryptoHelper
{
    // members
	private static CryptoHelper instance = null;
    private PKCS1Encoding rsaCipher = null;
    private BlockCipher aesCipher = null;
    private SecureRandom random = null;

    private CryptoHelper()
    {    	
    	try
    	{
	        // RSA
	        RSAKeyPairGenerator keyGen = new RSAKeyPairGenerator();
	        // TripleDES        
	        DESedeKeyGenerator kgen = new DESedeKeyGenerator();
	        // Get Cipher
	        rsaCipher = new PKCS1Encoding(new RSAEngine());
	        SHA1Digest gd = new SHA1Digest();
	        // AES
	        aesCipher =  new AESEngine();
	        random = SecureRandom.getInstance("SHA1PRNG");	        
	        BigInteger rpow2;			
	        rpow2 = new BigInteger("1001001", 10);
    	}
    	catch(Exception e)
    	{
            e.printStackTrace();
    	}
	}
    
    public static CryptoHelper getInstance()
    {
    	if(instance == null)
    		instance = new CryptoHelper();    	
    	return instance;
    }
    
    public static String randomCode(int s)
    {
    	RandomCode rc = new RandomCode(s, true);   	    	
    	return rc.getCode();
    }
    
    private static RSAPublicKeyStructure parseKeyStructure(final byte[] encodedKey) 
    {
        try 
        {
            ASN1InputStream derInput = new ASN1InputStream(encodedKey);
            ASN1Sequence seq = (ASN1Sequence) derInput.readObject();
            RSAPublicKeyStructure st = new RSAPublicKeyStructure(seq);
            return st;
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        return null;
    }
    
    private static byte[] encodeKeyStructure(RSAPublicKeyStructure fmt ) 
    {
        ByteArrayOutputStream fOut = null;
    	try
    	{
	    	fOut = new ByteArrayOutputStream();
	        DEROutputStream derOut = new DEROutputStream(fOut);
	        DERObject obj = fmt.getDERObject();
	        derOut.writeObject(obj);
	        derOut.close();
    	}
    	catch(IOException e)
    	{
    		e.printStackTrace();
    	}
        if(fOut != null)
        	return fOut.toByteArray();
        else
        	return null;
    }
    
    // big-endian int from the first four decoded bytes
    public static int hashToInt(String s)
    {    	
    	byte[] data = Codec.decode(s);
        return  (int) (data[0] << 24 & 0xff000000 |
                       data [1] << 16 & 0xff0000 |
                       data [2] <<  8 & 0xff00 |
                       data [3] & 0xff);
    }
    
    public static long currentTime()
    {
        Date d = new Date();
        return d.getTime();
    }
    
    public static byte[] repeatKey(String K)
    {
    	ByteArrayOutputStream fOut = new ByteArrayOutputStream();    	
    	byte[] fullKey = null;
        byte[] rawKey = Codec.decode(K);
	    try
	    {
	        int len = 16;
	        if(rawKey.length == 0)
	        	return null;
	        while(fOut.size() < len)
	        {
	            fOut.write(rawKey);
	        }
		    fullKey = new byte[len];
		    System.arraycopy(fOut.toByteArray(), 0, fullKey, 0, len);
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	return null;
	    }
		return fullKey;
    }
    
    private static String stripPemHeaders(String s)
    {
		if(s.indexOf("-----BEGIN ") >= 0)
		{
			int start = s.indexOf("KEY-----");
			if(start >= 0)
			{
				s = s.substring(start + "KEY-----".length()); 
				int end = s.indexOf("-----END");    			
				if(end >= 0)
					s = s.substring(0, end);
			}
		}
		s = s.trim();
		return s;
    }
    
    // decrypt and split into fields of 6, 8, 8 and 96 bytes
    public final Vector splitPayload(String skey, byte[] data)
    {
    	Vector v = new Vector();
        byte[] fullKey = repeatKey(skey);    
        if(fullKey == null)
        	return v;
        byte[] decrypted = aesDecrypt(fullKey, data);   
        if(decrypted == null)
        	return v;
        byte[] i0 = new byte[6];
        byte[] i1 = new byte[8];
        byte[] i2 = new byte[8];
        byte[] i3 = new byte[96];
    	try
    	{
	        ByteArrayInputStream dataIs = new ByteArrayInputStream(decrypted);
	        dataIs.read(i0);
	        dataIs.read(i1);
	        dataIs.read(i2);
	        dataIs.read(i3);
	        v.addElement(i0);
	        v.addElement(i1);
	        v.addElement(i2);
	        v.addElement(i3);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
        return v;
    }
    
    public final byte[] decodePublicKey(String key)
    {
        key = stripPemHeaders(key);
        key = stripPemHeaders(key);        
        byte[] encodedPublicKey = Base64.decode(key);        
        // here we parse the data using ASN1 library
        try
        {
            ByteArrayInputStream bs = new ByteArrayInputStream(encodedPublicKey);
            ASN1InputStream as = new ASN1InputStream(bs);        
            DERObject derObject = as.readObject();
            ASN1Sequence seq = null;
        	// maybe we have an X.509 container 
        	try
        	{
	            DERSequence derSeq = (DERSequence) derObject;
	            SubjectPublicKeyInfo subpki = new SubjectPublicKeyInfo(derSeq);
	            seq = (ASN1Sequence)subpki.getPublicKey();
        	}
        	catch(Exception noinfo)
        	{
        		seq = (ASN1Sequence) derObject;
        	}        
        	// parse
            RSAPublicKeyStructure s = new RSAPublicKeyStructure(seq);        
            byte[] legacyKey = encodeKeyStructure(s);
    	    return legacyKey;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	return null;
        }
    }
    
    public final byte[] rsaEncrypt(byte[] RSAPublicKey, byte[] rawData)
    {
    	RSAKeyParameters keyData = null;
        if(RSAPublicKey == null)
        	keyData = null;
        else
        {
        	RSAPublicKeyStructure s = parseKeyStructure(RSAPublicKey);
        	if(s != null)
        	{
	            BigInteger modulus = s.getModulus();
	            BigInteger exp = s.getPublicExponent();
	            keyData = new RSAKeyParameters(false, modulus, exp);
        	}
        }        
        if(keyData == null)
        	return null;
        
        rsaCipher.init(true, keyData);
        
        byte[] encCipher=null;
        
        try
        {
        	encCipher = rsaCipher.processBlock(rawData, 0, rawData.length);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	return null;
        }
        return encCipher;        
    }
    
    public final byte[] aesEncrypt(byte[] four_byte_buff, byte[] data)
    {
        if(four_byte_buff.length == 0 || four_byte_buff.length != 16)
        {
        	System.out.println("aesKey.length="+four_byte_buff.length);
            return null;
        }
   
        // fix size of message
        int newLen;
        if((data.length % 16) != 0)
        {
            long newLong = 16 - (data.length % 16);
            newLong += data.length;
            newLen = (int)newLong;
            if(data == null)
                data = null;
            else if(newLen > data.length)
            {
                byte[] realData = random.generateSeed(newLen);                
                System.arraycopy(data, 0, realData, 0, data.length);
                        data = realData;
            }
        }
        
        KeyParameter keyParam = new KeyParameter(four_byte_buff);
        aesCipher.init(true, keyParam);
                                
        byte[] outBuf, inBuf;
        int i;
        outBuf = new byte[16];
        inBuf = new byte[16];
        byte[] encData = new byte[data.length];
                
        for(i=0; i<data.length; i += 16)
        {                    
            System.arraycopy(data, i, inBuf, 0, 16);
            aesCipher.processBlock(inBuf, 0, outBuf, 0);
            System.arraycopy(outBuf, 0, encData, i, 16);
        }
        return encData;
    }
    
    public final byte[] aesDecrypt(byte[] four_byte_buff, byte[] data)
    {
        if(four_byte_buff.length == 0 || four_byte_buff.length != 16 || (data.length % 16) != 0)
        {
        	System.out.println("bad message length");
            return null;
        }
                
        KeyParameter keyParam = new KeyParameter(four_byte_buff);
        aesCipher.init(false, keyParam);
                                
        byte[] outBuf, inBuf; int i;
        outBuf = new byte[16];
        inBuf = new byte[16];
        byte[] encData = new byte[data.length];
                
        for(i=0; i<data.length; i += 16)
        {                    
            System.arraycopy(data, i, inBuf, 0, 16);
            aesCipher.processBlock(inBuf, 0, outBuf, 0);
            System.arraycopy(outBuf, 0, encData, i, 16);
        }
        
        return encData;
    }      
}
