/*
 * Encrypts strings to Base64 and back with AES in ECB mode from the BC provider, using one static
 * key built from the asec string at class load. Both methods create a fresh Cipher on each call
 * and are synchronized because the cipher field is shared.
 */
package com.syverio.android.mobi.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SimpleExtractor {
	static private Cipher cipher;
	static private SecretKey key;
	static private byte[] linebreak = {};
	static private String asec= "REPLACE_WITH_KEY"  ;
	
	
	/**
	 * With NOPADDING, the input's bytes in the platform default charset must be a whole multiple
	 * of 16, or doFinal throws.
	 */
	public static  synchronized String entract(String pOriginalString) throws Exception {
	
		cipher  = javax.crypto.Cipher.getInstance("AES/ECB/NOPADDING", "BC");
		
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
		byte[] cipherByte = cipher.doFinal(pOriginalString.getBytes());
		
		String resultBase64 = new String(Base64.encode(cipherByte,Base64.DEFAULT));
		
		return resultBase64;
		
	}

	public static synchronized String detract(String pEncractedString) throws Exception {
			cipher  = javax.crypto.Cipher.getInstance("AES/ECB/NOPADDING", "BC");
			byte[] encode = Base64.decode(pEncractedString.getBytes(),Base64.DEFAULT);
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE,key);
		
		
		
		return new String(cipher.doFinal(encode));
	}
	
	static
	{
		try
		{
			key = new javax.crypto.spec.SecretKeySpec(asec.getBytes(),"AES");
			
		}
		catch(Throwable e)
		{
			// If building the key fails, key stays null and every later cipher init throws.
			e.printStackTrace();
		}
	}
}
