/*
 * Encrypts bytes with DES, using the provider's default mode and padding for the name "DES". The
 * returned array has the input's length; an exception in init or doFinal is printed and leaves it
 * all zeros.
 */
package rpl.android.legacycrypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEncryptor {

public static byte[] encrypt(byte[] bytToEncrypt, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException{
		
		byte[] keyArr = new byte[8];
		// A key shorter than eight bytes makes arraycopy throw before encryption; longer keys are
		// cut to their first eight bytes.
		System.arraycopy(key, 0, keyArr, 0, 8);
		DESKeySpec desKeySpec = new DESKeySpec( keyArr );
		SecretKeyFactory factory = SecretKeyFactory.getInstance( "DES" );
		Cipher cipher = Cipher.getInstance( "DES" );
		SecretKey k = factory.generateSecret( desKeySpec );
		
		byte[] encrypted = new byte[bytToEncrypt.length];
		
		try{
			cipher.init(Cipher.ENCRYPT_MODE, k );
			byte[] ciphertext = cipher.doFinal( bytToEncrypt );
			System.arraycopy(ciphertext, 0, encrypted, 0, bytToEncrypt.length );
		} catch( Exception e ) {
			e.printStackTrace();
		}		
		
		return encrypted;
	}
}
