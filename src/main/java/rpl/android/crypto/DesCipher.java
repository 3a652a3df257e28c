/*
 * Encrypts bytes with DES, using the provider's default mode and padding for the name "DES". The
 * returned array has the input's length; an exception in init or doFinal is printed and leaves it
 * all zeros.
 */
package rpl.android.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
	public static byte[] encrypt(byte[] bytToencrypt, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException{
		byte[] keyArr = new byte[8];
		// A key shorter than eight bytes makes arraycopy throw before encryption; longer keys are
		// cut to their first eight bytes.
		System.arraycopy(key, 0, keyArr, 0, 8);
		DESKeySpec desKeySpec = new DESKeySpec( keyArr );
		SecretKeyFactory factory = SecretKeyFactory.getInstance( "DES" );
		Cipher cipher = Cipher.getInstance( "DES" );
		SecretKey k = factory.generateSecret( desKeySpec );
		
		byte[] encrypted = new byte[bytToencrypt.length];
		
		try{
			cipher.init( Cipher.ENCRYPT_MODE, k );
			byte[] ciphertext = cipher.doFinal( bytToencrypt );
			System.arraycopy( ciphertext, 0, encrypted, 0, bytToencrypt.length );
		} catch( Exception e ) {
			e.printStackTrace();
		}		
		
		return encrypted;
	}
}
