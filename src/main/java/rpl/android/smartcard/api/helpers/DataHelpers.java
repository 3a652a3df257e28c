/*
 * Provides two static cryptographic helpers for card data: AES/CBC decryption of a byte array, and
 * RSA signature checking of a text payload. The two share no state and can be called in any order.
 * Decryption passes every failure up to the caller as a checked exception. Signature checking
 * turns every failure into a plain false.
 */
package rpl.android.smartcard.api.helpers;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataHelpers {
    /**
     * The IV must be 16 bytes, the AES block size, or init throws
     * InvalidAlgorithmParameterException. The key must be 16, 24 or 32 bytes. Wrong padding in the
     * data surfaces from doFinal as BadPaddingException.
     */
    public static byte[] decrypt(byte[] ivBytes, byte[] keyBytes, byte[] encryptedBytes)
            throws javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, java.security.NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

        SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
        return cipher.doFinal(encryptedBytes);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean verifyCardDataSignature(String signature, String data, String modulus, String exponent) {
        // Every exception is caught and reported as false, including bad Base64, an invalid key
        // and a missing encoding. A false result therefore does not tell a tampered payload apart
        // from malformed inputs.
        try {
            if (signature != null && data != null) {
                byte[] mExponent = Base64.decode(exponent, Base64.DEFAULT);
                byte[] mModulus = Base64.decode(modulus, Base64.DEFAULT);
                // Signum 1 reads the decoded bytes as an unsigned magnitude. For example, a single
                // byte 0x80 becomes 128 rather than -128, so a modulus whose top bit is set stays
                // positive.
                BigInteger bigIntModulus = new BigInteger(1, mModulus);
                BigInteger bigIntPublicExponent = new BigInteger(1, mExponent);

                PublicKey publicKey;
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(bigIntModulus, bigIntPublicExponent));

                Signature signer = Signature.getInstance("SHA1withRSA");
                signer.initVerify(publicKey);
                // The signature is checked over the UTF-8 bytes of the data string. The signer
                // must have hashed exactly the same text in the same encoding.
                signer.update(data.getBytes("UTF-8"));

                return signer.verify(Base64.decode(signature, Base64.DEFAULT));
            } else return false;
        } catch (Exception ignored) {return false;}
    }
}
