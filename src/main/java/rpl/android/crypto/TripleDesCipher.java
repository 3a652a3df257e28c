/*
 * Encrypts bytes with Triple DES in CBC mode with PKCS5 padding, using the given key and
 * initialization vector. The returned array has the input's length; an exception in init or
 * doFinal is printed and leaves it all zeros, while key errors propagate.
 */
package rpl.android.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDesCipher {
	
	public static byte[] encrypt(byte[] bytToencrypt, byte[] key, byte[] iv) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException{
		// DESedeKeySpec uses the first 24 key bytes and throws InvalidKeyException when fewer are
		// given.
		DESedeKeySpec desKeySpec = new DESedeKeySpec( key );
		SecretKeyFactory factory = SecretKeyFactory.getInstance( "DESede" );
		Cipher cipher = Cipher.getInstance( "DESede/CBC/PKCS5Padding" );
		SecretKey k = factory.generateSecret( desKeySpec );
		IvParameterSpec param = new IvParameterSpec( iv );
		byte[] encrypted = new byte[bytToencrypt.length];
		try{
			cipher.init( Cipher.ENCRYPT_MODE, k, param );
			byte[] ciphertext = cipher.doFinal( bytToencrypt );
			System.arraycopy( ciphertext, 0, encrypted, 0, bytToencrypt.length );
		} catch( Exception e ) {
			e.printStackTrace();
		}
		return encrypted;
	}
	
	
}
