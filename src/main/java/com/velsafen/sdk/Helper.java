/*
 * Static helpers for a card-payment SDK. They convert between bytes and hex text, parse reader
 * frames and card-swipe or EMV data into key-value maps, and build framed commands that end in an
 * XOR checksum. They also sign query strings with HMAC, format amounts and dates, mask card
 * numbers, compare a server certificate fingerprint, and wrap small Android UI, file and database
 * steps. The frame parsers share one layout: bytes 1 and 2 hold a big-endian length, the payload
 * starts at offset 4 or 5, and boundedLength clips the copy to the array. Several methods read
 * singletons or globals (GlobalVariable, SettingSDK, PropertyFileSetting), which must be populated
 * before those calls.
 */
package com.velsafen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance state; every member is static, and the only field is the constant hex digit
 * table.
 */
class Helper {
		
    /**
     * Scales to exactly newWidth by newHeight without keeping the aspect ratio. The source is
     * drawn centred on the target and scaled about the target centre, so it fills the canvas. For
     * 200x100 into 100x100: ratioX 0.5, ratioY 1, centre (50,50), draw origin (-50,0). Scaling
     * about x=50 maps -50 to 0 and 150 to 100.
     */
    public static Bitmap resizeBitmap(Bitmap bm, int newWidth, int newHeight) {
       
    	 Bitmap resizedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
    	 
        float ratioX = newWidth / (float) bm.getWidth();
        
        float ratioY = newHeight / (float) bm.getHeight();
        
        float middleX = newWidth / 2.0f;
        float middleY = newHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(resizedBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bm, middleX - bm.getWidth() / 2, middleY - bm.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return resizedBitmap;
}
    
	/**
	 * Encodes b[start..end) as uppercase hex, two characters per byte, so the result has
	 * 2*(end-start) characters. A null array yields the literal text NULL instead of throwing.
	 */
	public static String Bytes2HexString(byte[] b, int start, int end) {
		if (b == null) {
			return "NULL";
		}
		byte[] buff = new byte[2 * (end - start)];
		int pos = 0;
		for (int i = start; i < end; i++, pos += 2) {
			// Masking after the shift keeps negative bytes in range: 0xAB is -85, which shifts to
			// -6, and -6 & 0x0F is 10, giving 'A'.
			buff[pos] = hex[(b[i] >> 4) & 0x0F];
			buff[pos + 1] = hex[b[i] & 0x0F];
		}
		return new String(buff);
	}
	
	/**
	 * Whole-array form of the ranged overload, with the same uppercase output and NULL result for
	 * a null array.
	 */
	public static String Bytes2HexString(byte[] b) {
		if (b == null) {
			return "NULL";
		}
		byte[] buff = new byte[2 * (b.length)];
		int pos = 0;
		for (int i = 0; i < b.length; i++, pos += 2) {
			buff[pos] = hex[(b[i] >> 4) & 0x0F];
			buff[pos + 1] = hex[b[i] & 0x0F];
		}
		return new String(buff);
	}
	
	public static String Byte2HexString(byte b) {
		// Same nibble lookup as the array forms. For example, byte 0x0F gives "0F", so the output
		// is always two characters.
		byte[] buff = { hex[(b >> 4) & 0x0F], hex[b & 0x0F] };
		return new String(buff);
	}

	/**
	 * Lookup table of 16 uppercase digits indexed by a nibble value 0 to 15, shared by the three
	 * Bytes2HexString-style encoders.
	 */
	final private static byte[] hex = "0123456789ABCDEF".getBytes();
	
	/**
	 * Turns each pair of hex digits into one char, so "4142" becomes "AB". Upper or lower case
	 * digits are accepted. An odd-length string throws on its last pair, and a non-hex digit
	 * throws IllegalArgumentException from hexToInt.
	 */
	public static String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder(hexStr.length() / 2);

        for (int i = 0; i < hexStr.length(); i+=2) {
            char ch1 = hexStr.charAt(i);
            char ch2 = hexStr.charAt(i+1);
            int ch = (hexToInt(ch1) << 4 | hexToInt(ch2));
            output.append((char)ch);
        }

        return output.toString();
    }

    private static int hexToInt(char ch) {
        if ('a' <= ch && ch <= 'f') { return ch - 'a' + 10; }
        if ('A' <= ch && ch <= 'F') { return ch - 'A' + 10; }
        if ('0' <= ch && ch <= '9') { return ch - '0'; }
        throw new IllegalArgumentException(String.valueOf(ch));
    }
    
	/**
	 * BigInteger with signum 1 reads the bytes as an unsigned magnitude, and %x prints it in
	 * lowercase without leading zeros. A first character below 0x10 therefore loses its leading
	 * zero, and an empty string gives "0". Returns "" if the charset lookup fails.
	 */
	public static String StringtoHex(String arg) {
        try {
			return String.format("%x", new BigInteger(1, arg.getBytes("US-ASCII")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        return "";
    }
	
	/**
	 * Decodes two characters per byte, so "0A1f" becomes {0x0A, 0x1F}. Character.digit returns -1
	 * for a non-hex character, and that value is folded into the byte without an exception. An odd
	 * length throws on the final charAt.
	 */
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
    public static boolean isNumeric(String str)
    {
    	// The pattern must match the whole string, so only digits are allowed (no sign or point),
    	// and an empty string counts as numeric.
    	Pattern pattern = Pattern.compile( "([0-9]*)" );
    	java.util.regex.Matcher matcher = pattern.matcher(str);
    	if (matcher.matches())
    		return true;
    	else
    		return false;
    }
    
	/**
	 * Hashes the bytes of s in the platform default charset. The result is 32 lowercase hex
	 * characters, and it is null only if MD5 is unavailable.
	 */
	public static String md5(String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            char[] arr=new char[16*2];
            int c=0;

            for(int i=0;i<16;++i)
            {
                int b = messageDigest[i];
                int hd= b &0xF0;
                                hd>>=4;
                                hd&=0xF;
                                // For nibbles 10 to 15, 'W' plus the nibble gives 'a' to 'f',
                                // because 'W' sits ten code points below 'a'.
                                arr[c++]=(char)(hd<10?'0'+hd:'W'+hd);

                                hd=b&0xF;
                                arr[c++]=(char)(hd<10?'0'+hd:'W'+hd);

            }
            return new String(arr);
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            e.getMessage();
        }

        return null;
    }
	
	/**
	 * Valid means at least four characters that Integer.parseInt accepts. A leading sign passes,
	 * so "-123" is valid. Anything beyond int range, such as eleven digits, fails.
	 */
	public static boolean validFgsPin(String s)
	{
		boolean isValid = false;
		if(s.length() > 3)
		{
			try{
					int i = Integer.parseInt(s);
					isValid = true;
					
				}catch(Exception e){
				}
		}
		return isValid;
	}
	
	public static boolean checkRootMethod1(){
		  // A build signed with test keys is reported as rooted.
		  String buildTags = android.os.Build.TAGS;
		  if (buildTags != null && buildTags.contains("test-keys")) {
		   return true;
		  }
		  return false;
	}
	 
	public static boolean checkRootMethod2(){
		  try {
		   // Looks only at this single fixed path; any exception while checking counts as not
		   // found.
		   File file = new File("/system/app/Superuser.apk");
		   if (file.exists()) {
		    return true;
		   }
		  } catch (Exception e) { 
		  }
		  return false;
	}

	/**
	 * Reads the length from bytes 1 and 2 (byte 1 high), then copies length-4 bytes from offset 4.
	 * The hex round trip maps each byte to one char, and the text is parsed as an &-separated
	 * query with URL decoding. Example: bytes 1 and 2 of 0x00 0x0A give 10, so 6 bytes are copied
	 * from index 4. The input must hold at least three bytes.
	 */
	public static HashMap<String, String> parseTransactionResult(byte[] from_bytes){
		byte b[] = new byte[4];
	        
        b[0] = from_bytes[2];
        b[1] = from_bytes[1];
        b[2] = 0;
        b[3] = 0;

        int value = 0;
        // b[2] and b[3] are zero, so only two bytes contribute: from_bytes[1] shifted left 8, OR
        // from_bytes[2].
        int i1 = ((b[3]  & 0xFF) << 24) | ((b[2]  & 0xFF) << 16) | ((b[1]  & 0xFF) << 8) | (b[0] & 0xFF);
        value = i1;
		
		// parse results
		int hexlen = value;
		// The declared length is clipped to the bytes actually present, so a short frame yields a
		// shorter payload instead of an index error.
		byte[] ebytes = new byte[boundedLength(from_bytes, 4, hexlen - 4)];
		for (int i = 0; i < ebytes.length; i++) {
			ebytes[i] = from_bytes[4 + i];
		}
		String ebcd = Helper.Bytes2HexString(ebytes);
		String hexWithSpaces = Helper.convertHexToString(ebcd);
		
		HashMap<String, String> pairs = Helper.queryToPair(hexWithSpaces);
		
		// Builds the same yyyy-MM-dd HH:mm:ss text as getDeviceTime, using the default time zone's
		// local fields.
		Date today = new Date();
    	String device_time = (today.getYear()+1900)+"-"+String.format("%02d", (today.getMonth() + 1))+"-"+String.format("%02d", (today.getDate()));
    	device_time = device_time +" "+String.format("%02d", (today.getHours()))+":"+String.format("%02d", (today.getMinutes()))+":"+String.format("%02d", (today.getSeconds()));
		
		pairs.put("device_time", device_time);
		
		// A returned card number is replaced by its masked form before the map leaves this method.
		if(pairs.containsKey("cc_number"))
			pairs.put("cc_number", Helper.maskCCNum(pairs.get("cc_number")));
		
		return pairs;
	}
	
	/**
	 * Clamps the copy length to the range 0 to (length-offset). With 10 bytes, offset 4 and
	 * declared 20, the result is 6; a negative declared length gives 0.
	 */
	private static int boundedLength(byte[] from_bytes, int offset, int declared) {
		int available = from_bytes.length - offset;
		return Math.max(0, Math.min(declared, available));
	}
	
	public static String convertHexToString(String hex){
		  StringBuilder sb = new StringBuilder();
		  StringBuilder temp = new StringBuilder();

		  // Stopping at length-1 drops a trailing odd digit. Each pair becomes one char, so "4869"
		  // becomes "Hi".
		  for( int i=0; i<hex.length()-1; i+=2 ){
		      String output = hex.substring(i, (i + 2));
		      int decimal = Integer.parseInt(output, 16);
		      sb.append((char)decimal);

		      temp.append(decimal);
		  }

		  return sb.toString();
	}
	
	/**
	 * Uses the same length header as parseTransactionResult, but copies length-1 bytes from offset
	 * 4. The payload is decoded as UTF-8 JSON: an array of objects, each needing aid, label,
	 * preferred_name and issuer_code_index, which are joined with spaces. If any element fails,
	 * the loop stops, but entries already added are still returned.
	 */
	public static List<String> parseAID(byte[] from_bytes){
		byte b[] = new byte[4];
        
        b[0] = from_bytes[2];
        b[1] = from_bytes[1];
        b[2] = 0;
        b[3] = 0;

        int value = 0;
        int i1 = ((b[3]  & 0xFF) << 24) | ((b[2]  & 0xFF) << 16) | ((b[1]  & 0xFF) << 8) | (b[0] & 0xFF);
        value = i1;
		
        int hexlen = value;
		byte[] ebytes = new byte[boundedLength(from_bytes, 4, hexlen - 1)];
		for (int i = 0; i < ebytes.length; i++) {
			ebytes[i] = from_bytes[4 + i];
		}
		
		String ebcd = Helper.Bytes2HexString(ebytes);
		// Falls back to the hex text if UTF-8 decoding is unsupported; JSON parsing of that text
		// would then fail and yield an empty list.
		String StringData = ebcd;
		try {
			StringData = new String(ebytes, "UTF-8");
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		 List<String> aid_array = new ArrayList<String>();
			try {
				JSONArray aids;
				
				aids = new JSONArray(StringData);
				String aid[] = null;
				int len = aids.length();
				aid = new String[len];
				for (int i = 0; i < len; i++) {
				JSONObject aidObj = aids.getJSONObject(i);
				aid[i] = aidObj.getString("aid")+" "+aidObj.getString("label")+" "+aidObj.getString("preferred_name")+" "+aidObj.getString("issuer_code_index");
				aid_array.add(aid[i]);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return aid_array;
}
	
	/**
	 * Keeps keys in first-seen order. The split limit of 2 keeps any '=' inside a value, a pair
	 * with no '=' maps to "", and a repeated key overwrites the value but keeps its first
	 * position. A null query gives an empty map; an empty query gives one entry with an empty key
	 * and value.
	 */
	public static LinkedHashMap<String, String> queryToLinkedHashMap(
			String query) {
		LinkedHashMap<String, String> pairs = new LinkedHashMap<String, String>();
		if (query != null) {
			String[] nvps = query.split("&");
			for (String nvp : nvps) {
				String[] nv = nvp.split("=", 2);
				if (nv.length == 2)
					pairs.put(urldecode(nv[0]), urldecode(nv[1]));
				if (nv.length == 1)
					pairs.put(urldecode(nv[0]), "");
			}
		}
		return pairs;
	}
	
	/**
	 * Same parsing as queryToLinkedHashMap but into a HashMap, so iteration order is unspecified.
	 */
	public static HashMap<String, String> queryToPair(
			String query) {
		HashMap<String, String> pairs = new HashMap<String, String>();
		if (query != null) {
			String[] nvps = query.split("&");
			for (String nvp : nvps) {
				String[] nv = nvp.split("=", 2);
				if (nv.length == 2)
					pairs.put(urldecode(nv[0]), urldecode(nv[1]));
				if (nv.length == 1)
					pairs.put(urldecode(nv[0]), "");
			}
		}
		return pairs;
	}
	
	public static String urlencode(String s) {
        // The characters in the allow list are left unescaped, so an '&', '=' or '%' inside a
        // value passes through unencoded.
        return Uri.encode(s, ":/?&%=");
    }
	
    public static String urldecode(String s) {
        return Uri.decode(s);
    }
    
    /**
     * Opens, appends and closes the file on every call. Each entry is the text, a space, a 12-hour
     * hhmmss stamp without AM/PM, then CRLF and the platform line separator. The path is relative,
     * not absolute.
     */
    public static void writeLogFile(String stuff)
    {
    	File file = new File("sdcard/log.txt");
    	if(!file.exists())
    	{
    		try {
				file.createNewFile();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	
    	try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(file, true));
			bw.append(stuff+" ");
			bw.append(new SimpleDateFormat("hhmmss").format(new Date()));
			bw.append("\r\n");
			bw.newLine();
			bw.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

    }
    
    public static int randomBox(){
    	Random r = new Random();
        // Returns 0 to 99 inclusive from a fresh non-cryptographic generator.
        return r.nextInt(100);
    }
    
    /**
     * Produces size bytes from SecureRandom as 2*size uppercase hex characters, ready to be fed
     * back through hexStringToByteArray.
     */
    protected static String generateRandomKey(int size)
    {
    	    SecureRandom sr = new SecureRandom();
    	    byte[] bytes = new byte[size];
    	    sr.nextBytes(bytes);
    	    
    	    return Bytes2HexString(bytes);
    }
    
    /**
     * The two hex strings are joined before decoding, so "AB" and "CD" become {0xAB, 0xCD}. An
     * odd-length random_byte shifts the pairing of every following digit. The SHA-256 result is 32
     * bytes.
     */
    protected static byte[] createHashToken(String random_byte, String device_id)
    {
    	MessageDigest md = null;
    	byte[] byte_array = null;
    	try {
			byte_array = Helper.hexStringToByteArray(random_byte+device_id);
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
    	
		return md.digest(byte_array);
    }
    
	/**
	 * Decodes the hex input and parses it as TLV. The card name comes from tag 5F20 through
	 * hexToAscii, the card number from tag 5A as given, and the expiry from the first four
	 * characters of tag 5F24 read as YYMM. For example, "2512" gives expiry_yyyy "2025" and
	 * expiry_mm "12". A missing tag raises an exception to the caller.
	 */
	public static HashMap<String, String> miuraDataParser (String str) throws Exception {
	    HashMap<String, String> params_data;
	    
	    params_data = new HashMap<String, String>();
	    
	    //parse emv, tag by tag, so a tag's digits inside another value are not taken for it
	    HashMap<String, String> tags = TLVParser.Parse(Helper.hexStringToByteArray(str));
	    String ccname = Helper.hexToAscii(tags.get("5F20"));
	    //parse ccnum from emv
	    String ccnum = tags.get("5A");
	    
	    //parse expiry date from emv
	    String cc_expiry = tags.get("5F24").substring(0,4);
	    String expiry_yyyy = "20"+cc_expiry.substring(0,2);
	    String expiry_mm = cc_expiry.substring(2,4);
	    
	    params_data.put("ccname", ccname);
	    params_data.put("ccnum", ccnum);
	    params_data.put("expiry_yyyy", expiry_yyyy);
	    params_data.put("expiry_mm", expiry_mm);		
		
	    return params_data;
	}
	
	/**
	 * Strips six hex characters from each end, then TLV-parses the rest. Any failure leaves an
	 * empty map and takes the else branch. Both branches return the parsed tag entries plus a
	 * fixed set of keys (ccname, service_code, ccnum, expiry fields, p2pe, cipher_text, ksn), so
	 * callers can read those keys without checking that they exist. The encrypted value is stored
	 * under both p2pe and cipher_text.
	 */
	public static HashMap<String, String> encMagSwipeDataParser(String from_bytes){
	    HashMap<String, String> params_data = null;
	    String p2pe = "", ksn = "";
	    String ccnum = "";
	    String cc_expiry = "";
	    String masked_data = "";
	    String expiry_yyyy = "";
	    String expiry_mm = "";
	    String service_code = "";
	    
	    params_data = new HashMap<String, String>();
	    
	    try {
	    	// Inputs shorter than twelve characters throw here; the exception is caught and the
	    	// empty map is used.
	    	from_bytes = from_bytes.substring(6,from_bytes.length() - 6);
	    	params_data = TLVParser.Parse(Helper2.Hex2Bytes(from_bytes));
	    	
		} catch (Exception e) {
			e.printStackTrace();
		}
	    if (params_data.containsKey("DFAE02")){
	    	if (params_data.containsKey("DFAE02")) {
	    		p2pe = params_data.get("DFAE02");
	    	}
	    	if (params_data.containsKey("DFAE03")) {
	    		ksn = params_data.get("DFAE03");
	    	}
	    	if (params_data.containsKey("DFAE22")) {
	    		masked_data = params_data.get("DFAE22");
	    		// The card number is the hex text between the first "3B" and the next "3D" after
	    		// it, converted to characters and masked.
	    		ccnum = masked_data.split("3B")[1].split("3D")[0];
	    		ccnum = Helper.hexToAscii(ccnum);
	    		ccnum = Helper.maskCCNum(ccnum);
	    		
	    		String[] track_parts = masked_data.split("3D");
	    		// The eight hex characters after the first "3D" decode to four characters read as
	    		// YYMM, with "20" prefixed to the year.
	    		cc_expiry = track_parts[1].substring(0, 8);
	    		cc_expiry = Helper.hexToAscii(cc_expiry);
	    		expiry_yyyy = "20"+cc_expiry.substring(0,2);
	    		expiry_mm = cc_expiry.substring(2,4);
	    		
	    		// The service code is taken straight from the hex text without conversion.
	    		service_code = track_parts[1].substring(9, 12);
	    	}
	    	params_data.put("ccname", "");
	    	params_data.put("service_code", service_code);
	    	params_data.put("ccnum", Helper.maskCCNum(ccnum));
	    	params_data.put("expiry_yyyy", expiry_yyyy);
	    	params_data.put("expiry_mm", expiry_mm);
	    	params_data.put("p2pe", p2pe);
	    	params_data.put("cipher_text", p2pe);
	    	params_data.put("ksn", ksn);
	    	params_data.put("masked_data", masked_data);
	    	
	    	return params_data;
	    }
	    else{
	    	// Without tag DFAE02 the card fields are blank and p2pe and ksn stay "", but any
	    	// parsed tags remain in the map.
	    	params_data.put("ccname", "");
	    	params_data.put("service_code", "");
	    	params_data.put("ccnum", "");
	    	params_data.put("expiry_yyyy", "");
	    	params_data.put("expiry_mm", "");
	    	params_data.put("p2pe", p2pe);
	    	params_data.put("cipher_text",p2pe);
	    	params_data.put("ksn", ksn);
	    	
	    	return params_data;
	    }
	}	
	
	/**
	 * XOR of every byte, so an empty array gives 0. Example: 0x02, 0x00, 0x03 gives 0x01.
	 */
	public static byte calculateLRC(byte[] bytes) {
        byte LRC = 0;
        for (int i = 0; i < bytes.length; i++) {
            LRC ^= bytes[i];
        }
        return LRC;
    }
	
	/**
	 * Reads the first four bytes big-endian. intToByteArray writes little-endian, so the two are
	 * not inverses of each other.
	 */
	public static int byteArrayToInt(byte[] b) 
	{
	    return   b[3] & 0xFF |
	            (b[2] & 0xFF) << 8 |
	            (b[1] & 0xFF) << 16 |
	            (b[0] & 0xFF) << 24;
	}
	
	/**
	 * Little-endian: 0x0102 gives {0x02, 0x01, 0x00, 0x00}. The wrappers below take the low two
	 * bytes and swap them into big-endian order.
	 */
	public static byte[] intToByteArray(int a)
	{
	    return new byte[] {
	        (byte) (a & 0xFF),
	        (byte) ((a >> 8) & 0xFF), 
	        (byte) ((a >> 16) & 0xFF), 
	        (byte) ((a >> 24) & 0xFF)
	        
	    };
	}
	
	/**
	 * Reads the length from bytes 1 and 2 (byte 1 high), then returns length-2 bytes from offset 5
	 * as uppercase hex. A declared length of 7 copies 5 bytes starting at index 5, clipped to what
	 * the array holds.
	 */
	public static String parseAPDUcommand(byte[] from_bytes){
		
		byte b[] = new byte[4];
        
        b[0] = from_bytes[2];
        b[1] = from_bytes[1];
        b[2] = 0;
        b[3] = 0;

        int value = 0;
        int i1 = ((b[3]  & 0xFF) << 24) | ((b[2]  & 0xFF) << 16) | ((b[1]  & 0xFF) << 8) | (b[0] & 0xFF);
        value = i1;
		
		// parse results
		int hexlen = value;
		byte[] ebytes = new byte[boundedLength(from_bytes, 5, hexlen - 2)];
		for (int i = 0; i < ebytes.length; i++) {
			ebytes[i] = from_bytes[5 + i];
		}
		String ebcd = Helper.Bytes2HexString(ebytes);
		
		return ebcd;
	}
	
	/**
	 * Same framing and result as parseAPDUcommand.
	 */
	public static String parseSecAPDUcommand(byte[] from_bytes){
		
		byte b[] = new byte[4];
        
        b[0] = from_bytes[2];
        b[1] = from_bytes[1];
        b[2] = 0;
        b[3] = 0;

        int value = 0;
        int i1 = ((b[3]  & 0xFF) << 24) | ((b[2]  & 0xFF) << 16) | ((b[1]  & 0xFF) << 8) | (b[0] & 0xFF);
        value = i1;
		
		// parse results
		int hexlen = value;
		byte[] ebytes = new byte[boundedLength(from_bytes, 5, hexlen - 2)];
		for (int i = 0; i < ebytes.length; i++) {
			ebytes[i] = from_bytes[5 + i];
		}
		String ebcd = Helper.Bytes2HexString(ebytes);
		
		return ebcd;
	}
	
	/**
	 * Builds a frame of 0x02, a two-byte big-endian length, the fixed bytes 03 E0, the payload,
	 * and then an LRC over everything before it. The length counts the two prefix bytes plus the
	 * payload. For payload 90 00 the length is 4, giving 02 00 04 03 E0 90 00 with LRC 0x75.
	 * Lengths above 65535 keep only the low 16 bits.
	 */
	public static byte[] APDUresponseWrapper(byte b[]){
		String commandPrefix = "03E0";
		String payLoad  = commandPrefix+Helper.Bytes2HexString(b);
		
		 byte data[] = intToByteArray(b.length + 2);
		 byte length[] = new byte[2];
		 length[1] = data[0];
		 length[0] = data[1];
		 
		 payLoad = "02"+Bytes2HexString(length)+payLoad;
		 byte newData[] = hexStringToByteArray(payLoad);
		 byte[] checksum = new byte[1];
		 checksum[0] = calculateLRC(newData);
		 byte[] outputData = new byte[newData.length + checksum.length];
		 System.arraycopy(newData, 0, outputData, 0, newData.length);
		 System.arraycopy(checksum, 0, outputData, newData.length, checksum.length);
		 Bytes2HexString(outputData);
		 
		 return outputData;
	}
	
	/**
	 * Same frame as APDUresponseWrapper, with the caller's hex as the second prefix byte. The
	 * length still assumes a two-byte prefix, so CommandPrefix must be exactly two hex digits.
	 */
	public static byte[] APDUSecresponseWrapper(byte b[], String CommandPrefix){
		String commandPrefix = "03"+CommandPrefix;
		String payLoad  = commandPrefix+Helper.Bytes2HexString(b);
		
		 byte data[] = intToByteArray(b.length + 2);
		 byte length[] = new byte[2];
		 length[1] = data[0];
		 length[0] = data[1];
		 
		 payLoad = "02"+Bytes2HexString(length)+payLoad;
		 byte newData[] = hexStringToByteArray(payLoad);
		 byte[] checksum = new byte[1];
		 checksum[0] = calculateLRC(newData);
		 byte[] outputData = new byte[newData.length + checksum.length];
		 System.arraycopy(newData, 0, outputData, 0, newData.length);
		 System.arraycopy(checksum, 0, outputData, newData.length, checksum.length);
		 Bytes2HexString(outputData);
		 
		 return outputData;
	}
	
	/**
	 * The payload text is sent as its default-charset bytes. The length counts one prefix byte, so
	 * commandPrefx must be two hex digits. No 03 byte is inserted, unlike the response wrappers.
	 */
	public static byte[] commandToSend(String commandPrefx, String payLoad){
		byte b[] = payLoad.getBytes();
		payLoad = commandPrefx+Bytes2HexString(b);
		
		 byte data[] = intToByteArray(b.length + 1);
		 byte length[] = new byte[2];
		 length[1] = data[0];
		 length[0] = data[1];
		 
		 payLoad = "02"+Bytes2HexString(length)+payLoad;
		 byte newData[] = hexStringToByteArray(payLoad);
		 byte[] checksum = new byte[1];
		 checksum[0] = calculateLRC(newData);
		 byte[] outputData = new byte[newData.length + checksum.length];
		 System.arraycopy(newData, 0, outputData, 0, newData.length);
		 System.arraycopy(checksum, 0, outputData, newData.length, checksum.length);
		 
		 return outputData;
	}
		
	/**
	 * Each segment after a "9F06" starts with a one-byte length, followed by that many AID bytes.
	 * The label is read after the AID as a length byte and that many bytes. Results keep AID
	 * order, keyed by AID. For example, segment "02ABCD500141" gives AID "ABCD" with label "41". A
	 * segment with no "50" after the AID throws.
	 */
	public static LinkedHashMap<String, String> multiAIDParser (String str){
	    LinkedHashMap<String, String> EMV_obj = null;
	    
	    EMV_obj = new LinkedHashMap<String, String>();
	    String[] tag9f06_array = str.split("9F06");
	    
	    for (int i = 1; i < tag9f06_array.length; i++) {
		    String tag9f06_length_tag = tag9f06_array[i].substring(0, 2);
		    byte[] tag9f06_length = Helper.hexStringToByteArray(tag9f06_length_tag);
		    String aid = tag9f06_array[i].substring(2, 2 + (tag9f06_length[0] & 0xff) * 2);
		    
		    // The label (50) is looked for after the AID, whose digits may hold "50" (A00000002501).
		    String[] tag50_array = tag9f06_array[i].substring(2 + (tag9f06_length[0] & 0xff) * 2).split("50",2);
		    String tag50_length_tag = tag50_array[1].substring(0, 2);
		    byte[] tag50_length = Helper.hexStringToByteArray(tag50_length_tag);
		    String appLabel = tag50_array[1].substring(2, 2 + (tag50_length[0] & 0xff) * 2);
		    
		    EMV_obj.put(aid,appLabel);
	    }

		return EMV_obj;
	}
	
	/**
	 * Strips only trailing '0' characters, so "1200" becomes "12" and "000" becomes "". Null stays
	 * null.
	 */
	public static String removeTrailingZeros(String inputString) {
	    if (inputString == null) {
	        return null;
	    }
	    char[] inputAsArray = inputString.toCharArray();
	    int i;
	    for (i = inputString.length()-1; i >= 0 && inputAsArray[i] == '0'; i--);
	    if (i != inputString.length()-1) {

	    	return inputString.substring(0, i+1);
	    } else {
	    	return inputString;
	    }
	   
	}
	
	/**
	 * Uses the same "3B"/"3D" markers and YYMM expiry decoding as encMagSwipeDataParser, but works
	 * on unencrypted data and returns the card number unmasked. Missing markers throw an index
	 * exception.
	 */
	public static HashMap<String, String> magSwipeDataParser (String str){
	    HashMap<String, String> params_data;
	    
	    params_data = new HashMap<String, String>();
	    
	    //parse ccnum
	    String[] ccnum_array = str.split("3B");
	    String ccnum = ccnum_array[1].split("3D")[0];
	    ccnum = hexToAscii(ccnum);
	    
	    //parse expiry date
	    String[] cc_expiry_array = str.split("3D");
	    String cc_expiry = cc_expiry_array[1].substring(0,8);
	    cc_expiry = hexToAscii(cc_expiry);
	    String expiry_yyyy = "20"+cc_expiry.substring(0,2);
	    String expiry_mm = cc_expiry.substring(2,4);
	    
	    params_data.put("ccname", "");
	    params_data.put("ccnum", ccnum);
	    params_data.put("expiry_yyyy", expiry_yyyy);
	    params_data.put("expiry_mm", expiry_mm);	
		
	    return params_data;
	}
	/**
	 * Treats the input as whole cents. "123456" becomes "1,234.56", "100" becomes "1.00" and "5"
	 * becomes "0.05". The %,d grouping uses the default locale because no locale is passed. Any
	 * parse failure returns "".
	 */
	public static CharSequence formatNumberToCurrency(String input) {
		String result = "";
		try{
		
			String amount  = String.format(Locale.US, "%d",Long.parseLong(input));
			if(amount.length() > 2)
			{
				String amountB = amount.substring(amount.length()-2);
				
					String amountA = amount.substring(0, amount.length()-2);
					if(amountA.length() > 3){
						amountA = String.format("%,d", Long.parseLong(amountA) );
					}
					amount = amountA+"."+amountB;
				 
			
				
				result = amount;
			}
			else
			{
				String amount_A = "0";
				String amount_B = String.format("%02d", Integer.parseInt(amount));
				result = amount_A+"."+amount_B;
				
			}
			
				
			
		}
		catch(Exception e){
		}

		
		return result;
	}
	
	/**
	 * Hides the keyboard for the window owning token, with flags 0.
	 */
	public static void hideSoftKeyboard(Context context, IBinder token) {
        ((InputMethodManager)context
                .getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(token, 0);
        
    }
	
	/**
	 * SHOW_IMPLICIT asks for the keyboard as a soft request that the system may decline.
	 */
	public static void showSoftKeyboard(Context context, View view) {
        ((InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view,
                InputMethodManager.SHOW_IMPLICIT);
        
    }
	
	/**
	 * Sorts the raw key=value tokens case-insensitively, so values break ties and the order
	 * follows the encoded form. Each token is then URL-decoded, and its key and value are appended
	 * with no separators. Tokens without '=' are skipped. Example: "b=2&A=1" becomes "A1b2". That
	 * text is signed with HMAC-SHA256 using GlobalVariable.sessionKey decoded from hex.
	 */
	public static String createHashKey(String query){
		
		String hash_str = "";
		
		String[] tokens = query.split("&");
		
		Arrays.sort(tokens,new Comparator<String>(){

			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
			
		});
		
		
			for (int i = 0; i < tokens.length; i++) {
				  tokens[i] = Helper.urldecode(tokens[i]);
				 
				  int index = tokens[i].indexOf("=");
				  if (index != -1) {
					  hash_str += tokens[i].substring(0, index);
					  
					  if(tokens[i].length() > index)
					  	hash_str += tokens[i].substring(index+1);
				  }
				}
		
				
		return Helper.createHmac256Message(Helper.hexStringToByteArray(GlobalVariable.sessionKey), hash_str);
	}
	
	/**
	 * The HMAC-SHA1 key is the UTF-8 bytes of salt. The result is 40 lowercase hex characters, or
	 * "" if anything fails.
	 */
	public static String createHmacMessage(String salt, String message) {
      
		String result = "";
		try {
		SecretKeySpec signingKey = new SecretKeySpec(salt.getBytes("UTF-8"), "HmacSHA1");
       
		Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);

        byte[] rawHmac = mac.doFinal(message.getBytes("UTF-8"));

        result = Bytes2HexString(rawHmac).toLowerCase();
		} catch(Exception e) {
		 e.getMessage();
		}
		return result;
		
		
	}
	
	/**
	 * Returns 64 lowercase hex characters. Any failure, including a key SecretKeySpec rejects,
	 * prints a line and returns "".
	 */
	public static String createHmac256Message(byte[]bytes, String message) {
        
		String result = "";
		try {
		SecretKeySpec signingKey = new SecretKeySpec(bytes, "HmacSHA256");
       
		Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);

        byte[] rawHmac = mac.doFinal(message.getBytes("UTF-8"));

        result = Bytes2HexString(rawHmac).toLowerCase();
		} catch(Exception e) {
			System.out.println("sig error");
		}
		return result;
		
		
	}
	   
    /**
     * Looks up the raw resource by name at runtime, so it resolves in the host app's package. The
     * bytes are copied over a fresh app-private file, and the file's path is returned. If the
     * resource is missing or any step fails, the result is null.
     */
    public static String getXMLFileFromRaw(Context context){
    	
    	 String result = null;
    	try{
    		int idt_id = context.getResources().getIdentifier("idt_unimagcfg_used", "raw", context.getPackageName());
      		InputStream in_s = context.getResources().openRawResource(idt_id);
      		
      		byte[] b = new byte[in_s.available()];
      		in_s.read(b);
      		in_s.close();
      		
      		context.deleteFile("idt_unimagcfg_used.xml");
      		
            FileOutputStream fOut = context.openFileOutput("idt_unimagcfg_used.xml", Context.MODE_PRIVATE);
            fOut.write(b);
            
            fOut.close();
            File path = context.getFilesDir();
            // Joining the parent and name of getFilesDir rebuilds the files directory path, then
            // the file name is appended.
            result = path.getParent() + File.separator + path.getName() + File.separator + "idt_unimagcfg_used.xml";
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return result;
    	 
    }
    
    /**
     * A null path counts as not existing.
     */
    public static boolean isFileExist(String file_path){
    	boolean check = true;

    	if(file_path == null){
    		check = false;
    	}else{
    		File file = new File(file_path);
            if(!file.exists()){
                check = false;
            }
    	}

    	return check;
    }
    
    public static void showCustomDialog(final Activity activity, String title, String message) {
    	// Passes a null intent, so Close only dismisses the dialog.
    	Helper.showCustomDialog(activity, title, message, null);
  	}
    
    /**
     * The layout, root and message ids are resolved by name in the host package, which must define
     * an sdk_dialog layout with a TextView whose id is message. Close cancels the dialog first,
     * then starts the intent if one was given.
     */
    private static void showCustomDialog(final Activity activity, String title, String message, final Intent intent) {
  		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
  		String packageName = activity.getApplicationContext().getPackageName();
  		View layout = inflater.inflate(activity.getResources().getIdentifier("sdk_dialog", "layout", packageName),(ViewGroup) activity.findViewById(activity.getResources().getIdentifier("dialog_layout", "id", packageName)));
  		final TextView text = (TextView) layout.findViewById(activity.getResources().getIdentifier("message", "id", packageName));
  		text.setText(message);

  		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
  		builder.setView(layout);
  		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
  		    public void onClick(DialogInterface dialog, int id) {
  		        dialog.cancel();
  		        
  		      if(intent != null)
  		    	  activity.startActivity(intent);
  		    }
  		});
  		AlertDialog alertDialog = builder.create();
  		alertDialog.setTitle(title);
  		alertDialog.show();
    }
    
    /**
     * Keeps firstMaskedDigit leading and lastMaskedDigit trailing characters and replaces the rest
     * with 'x'. With 6 and 4, a 16-digit number becomes 6 digits, 6 x and 4 digits. The counts
     * come from the PropertyFileSetting singleton, fetched with a null context. Null or empty
     * input is returned unchanged, and input shorter than firstMaskedDigit throws.
     */
    public static String maskCCNum(String ccNum) {
    	int firstMaskedDigit = PropertyFileSetting.getInstance(null).firstMaskedDigit;
    	int lastMaskedDigit = PropertyFileSetting.getInstance(null).lastMaskedDigit;
		if ((ccNum == null) || (0 >= ccNum.length())) {
			return ccNum;
		} else {
			int len = ccNum.length();
			int elideLen = len - (lastMaskedDigit + firstMaskedDigit);

			StringBuffer bldr = new StringBuffer(ccNum.substring(0,
					firstMaskedDigit));

			for (int i = 0; i < elideLen; i++) {
				bldr.append('x');
			}

			bldr.append(ccNum.substring(firstMaskedDigit + elideLen, len));

			return bldr.toString();
		}
	}
    
    /**
     * On Honeycomb and later the task goes to THREAD_POOL_EXECUTOR so it can run in parallel,
     * whereas execute would queue it serially. Both paths pass null parameters.
     */
    @SuppressLint("NewApi")
	public static void executeTask(AsyncTask asyncTask){
        try {
            
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
            else
                asyncTask.execute((Object[]) null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns 0 when the location option is OFF or OPTIONAL, when GPS is on but geofencing is off,
     * or when the country matches and mock locations are off. Otherwise it returns -1 for no
     * country code, -2 for a different country, -3 for mock locations on, and -4 when GPS is off
     * or no location is available. GlobalVariable.location is read only after isLocationAvailable
     * reports true.
     */
    public static int checkGeoSetting (Context context){
    	int flag = 0;
    	MerchantSettings.OPTION geoSetting = SettingSDK.getInstance(context).getLocationOption();
		if((geoSetting == MerchantSettings.OPTION.OFF)|| (geoSetting == MerchantSettings.OPTION.OPTIONAL))
		{
		}
		else
		{
			SettingSDK setting = SettingSDK.getInstance(context);
			GPSTracker gps = new GPSTracker(context);
			
			if(gps.isGSPEnabled() == true)
	    	{
	    		if(setting.IsGeoFencing() == true)
	    		{
	    			if(gps.isLocationAvailable())
	    			{
	    				setting.getCountryCode();
	    				String current_code_country = gps.getCountryCode(GlobalVariable.location.getLatitude(), GlobalVariable.location.getLongitude());
	    				
	    				if(!TextUtils.isEmpty(current_code_country))
	    				{
	    					if(setting.getCountryCode().equals(current_code_country))
	    					{
	    						// check mock settings
	    						if(VelsafenInterface.getInstance().isMockSettingsON(context)){
	    							flag = -3;
	    						}
	    						else{
	    							flag = 0;
	    						}
	    					}
	    					else{
	    						flag = -2;
	    					}
	    				}
	    				else{
	    					flag = -1;
	    				}
	    			}
	    			else
	    			{
	    				flag = -4;
	    			}
	    		}
	    	}
			else
			{
				flag = -4;
			}
		}
		return flag;
    }
    
    /**
     * Compares the leaf certificate's SHA-1 as lowercase hex with GlobalVariable.bankFingerPrint.
     * The equality is case-sensitive, so the stored value must use the same lowercase form without
     * separators. Any exception yields false.
     */
    public static boolean verifyServerCertificate(HttpsURLConnection conn) {
        boolean result = false;
        try {
        	String fingerPrint = Helper.getServerFingerprint(conn);
            if (fingerPrint.equals(GlobalVariable.bankFingerPrint))
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    private static String getThumbPrint(X509Certificate cert)
			throws NoSuchAlgorithmException, CertificateEncodingException {
		// Hashes the certificate's DER encoding, so the value is the certificate fingerprint
		// rather than a hash of its public key alone.
		MessageDigest md = MessageDigest.getInstance("SHA-1");

		byte[] der = cert.getEncoded();
		md.update(der);
		byte[] digest = md.digest();

		return hexify(digest);
	}

	/**
	 * Lowercase counterpart of Bytes2HexString, used for fingerprints so they match the lowercase
	 * comparison value.
	 */
	private static String hexify(byte bytes[]) {

		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };

		StringBuffer buf = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; ++i) {
			buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
			buf.append(hexDigits[bytes[i] & 0x0f]);
		}
		return buf.toString();
	}
	
	protected static String getServerFingerprint(HttpsURLConnection connection) {

		Certificate[] certChain = null;
		try {
			// HttpsURLConnection lists the peer's own certificate first, so index 0 is the server
			// certificate. Calling before the connection is established throws, which is caught
			// and yields "".
			certChain = (Certificate[]) connection.getServerCertificates();
			if (certChain.length > 0) {
				return getThumbPrint((X509Certificate) certChain[0]).trim();
			}

		} catch (SSLPeerUnverifiedException e) {
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	// uses the amount format changed by merchant
	public static String formatNumberToCurrency(String amountIn, String currencyCode) {
		// Reads the input with the merchant's pattern rather than the fixed one.
		return formatNumberToCurrencyDisplay(amountIn, currencyCode, false);
	}
	
	// the flag selects how the input amount is read,
	// true - as an amount in the fixed format "#,##0.00"
	// false - use amount format changed by merchant in merchant profile info
	public static String formatNumberToCurrencyDisplay(String amountIn, String currencyCode, boolean useFixedFormat) {
		// Empty input gives "". A pattern without '.' drops "separator+00" and the group
		// separators, then parses the rest as a plain number. Otherwise '.', ',', apostrophes and
		// spaces are stripped and the digits are read as cents, so "1,234.50" gives 1234.5; input
		// is expected with exactly two fraction digits. The fixed pattern always contains '.', so
		// the fixed flag always takes the cents path, and only then is the merchant pattern loaded
		// for output. Unparseable input throws NumberFormatException.
		char decimalSeparator = '.';
		char groupSeparator = ',';
		String patternString;
		String amountStr;
	
		if(TextUtils.isEmpty(amountIn)) {
			return "";
		}
		
		if(useFixedFormat) {
			patternString = "#,##0.00";
		} else {
			// get the format string
			if(!TextUtils.isEmpty(currencyCode)) {
				patternString = SettingSDK.getInstance(null).getCurrencyFormat(currencyCode);
			} else {
				patternString = SettingSDK.getInstance(null).getCurrencyFormat();
			}
		}
		
		// get the separators
		if(!TextUtils.isEmpty(currencyCode)) {
			decimalSeparator = CurrencyFormatter.getDecimalSeparator(currencyCode);
			groupSeparator = CurrencyFormatter.getGroupSeparator(currencyCode);
		}
		
		// clean up any extra format
		if(!patternString.contains(".")) {  // no decimal
			
			// for the merchant format only
			if(!useFixedFormat) {
				if(amountIn.contains("" + decimalSeparator + "00")) {
					amountIn = amountIn.replace("" + decimalSeparator + "00", "");
				}
			}
			amountStr = amountIn.replace("" + groupSeparator, ""); // remove grouping separators
		} else {
			double amountDouble = Double.parseDouble(amountIn.replace(".", "").replace(",", "").replace("'", "").replace(" ", ""));
			amountStr = String.valueOf(amountDouble / 100);
		}
		
		Double amountD = Double.parseDouble(amountStr);

		// set format
		if(useFixedFormat) {
			if(!TextUtils.isEmpty(currencyCode)) {
				patternString = SettingSDK.getInstance(null).getCurrencyFormat(currencyCode);
			} else {
				patternString = SettingSDK.getInstance(null).getCurrencyFormat();
			}
		}
        // Starts from US symbols, then overrides both separators with the currency's own. With
        // "#,##0.00" and default separators, 1234.5 prints as "1,234.50".
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        formatter.applyPattern(patternString);
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        
        // set separators
        symbols.setDecimalSeparator(decimalSeparator);
        symbols.setGroupingSeparator(groupSeparator);

        formatter.setDecimalFormatSymbols(symbols);

        return formatter.format(amountD);
	}
	
	/**
	 * Parses text ending in a numeric zone offset and re-renders it in the device's default zone.
	 * It then cuts at the last space, dropping the offset but keeping the space, so the result is
	 * local yyyy-MM-dd HH:mm:ss followed by one space. Text that fails to parse gives null.
	 */
	public static String formatDate(String date){
    	
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
    	sdf.setTimeZone(TimeZone.getDefault());
    	try {
    		Date date_inst = sdf.parse(date);
    		date = sdf.format(date_inst);
    		int index = date.lastIndexOf(' ') + 1;
    		
    		date = date.substring(0, index);
    		return date;
    	} catch (Exception e) {
    		return null;
    	}
    	
    }
	
	/**
	 * Mutates and stores the caller's map, creating one if it is null. Card and reference fields
	 * are copied from data when it is given. The type is copied from the command key, which is
	 * null if that key is absent. Status is always pending.
	 */
	public static void savePending(Context context, VelsafenData data, HashMap<String, String> pairs){
		if(pairs == null)
			pairs = new HashMap<String, String>();
		
		if(data != null)
		{
			pairs.put("cc_name", data.ccname);
			pairs.put("cc_number", data.ccnum_masked);
	        pairs.put("currency", data.currency_code);
			pairs.put("ref_1", data.ref1);
			pairs.put("ref_2", data.ref2);
			pairs.put("ref_3", data.ref3);
			pairs.put("ref_4", data.ref4);
			pairs.put("order_info", data.order_info);
		}
				
		pairs.put("type", pairs.get("command"));
		pairs.put("device_time", getDeviceTime());
		pairs.put("status",  "pending");
		DBModel dbModel = DBModel.getInstance(context);
		History history = new History(pairs);
		history.saveToDB(dbModel.getDatabase(true));
	}
	
	public static void deletePending(Context context, String merchant_txn){
		DBModel dbModel = DBModel.getInstance(context);
		// Uses the same pending status that savePending writes, so this call targets the rows it
		// creates.
		History.deleteHistory(dbModel.getDatabase(true), merchant_txn, "pending");
	}
	
	/**
	 * Uses the default time zone and a 24-hour clock, zero-padded to yyyy-MM-dd HH:mm:ss.
	 */
	public static String getDeviceTime(){
		
		String device_time = "";
		Date today = new Date();
    	
		device_time = (today.getYear()+1900)+"-"+String.format("%02d", (today.getMonth() + 1))+"-"+String.format("%02d", (today.getDate()));
		device_time = device_time +" "+String.format("%02d", (today.getHours()))+":"+String.format("%02d", (today.getMinutes()))+":"+String.format("%02d", (today.getSeconds()));
		
		return device_time;
	}
	
	/**
	 * Joins pairs in HashMap iteration order, which is unspecified, with no URL encoding; a null
	 * key or value is written as the text null. An empty map gives "".
	 */
	public static String constructQuery(HashMap<String, String> map){
		
		String query = "";
		boolean first = true;
		
		for (Map.Entry<String, String> entry : map.entrySet()) {
		    String key = entry.getKey();
		    String value = entry.getValue();
		    
		    if (first)
				first = false;
			else
				query += "&";
		    
		    query += String.format("%s=%s", key, value); 
		}
		
		return query;
	}
	
	/**
	 * True only for type "authorization" when the status is anything but "captured"; both
	 * comparisons are case-sensitive, and a null type throws.
	 */
	public static boolean isTransactionPreAuth(String transactionType, String transactionStatus)
	{
		boolean result = false;
		if(transactionType.equals("authorization"))
		{
			if(!transactionStatus.equals("captured"))
			{
				result = true;
			}
		}
		return result;
	}
}
