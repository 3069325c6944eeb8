/*
 * Encrypts and decrypts strings with Blowfish in ECB mode without the cipher's own padding. Both
 * the key and the data pass through halfPadPKCS7 to reach a multiple of 8 bytes, and decrypt
 * removes that padding again with halfUnpadPKCS7. encryptToHex returns the cipher bytes as
 * uppercase hex. Conversions between strings and bytes use the platform default charset.
 */
package com.velrerel.ddtv.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Blowfish 
{
    private static final String ALGORITHM = "Blowfish/ECB/NoPadding";
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String encryptToHex(String key, String data) throws GeneralSecurityException, UnsupportedEncodingException
    {
        return bytesToHex(encrypt(key, data));
    }

    public static byte[] encrypt(String key, String data) throws GeneralSecurityException, UnsupportedEncodingException
    {
        final SecretKey secretKey = new SecretKeySpec(halfPadPKCS7(key.getBytes(), 8), ALGORITHM);
        final Cipher cipher = Cipher.getInstance(ALGORITHM);

        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        byte[] bytes = halfPadPKCS7(data.getBytes(), 8);
        return cipher.doFinal(bytes);
    }

    public static String decrypt(String key, byte[] bytes) throws GeneralSecurityException 
    {
        final SecretKey secretKey = new SecretKeySpec(halfPadPKCS7(key.getBytes(), 8), ALGORITHM);
        final Cipher cipher = Cipher.getInstance(ALGORITHM);

        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        byte[] decrypted = cipher.doFinal(bytes);

        return new String(halfUnpadPKCS7(decrypted, 8));
    }

	private static byte[] halfPadPKCS7(byte[] plaintext, int blocksize) 
    {
        byte[] bytes;
        // For example, 5 bytes give paddingBytes 3 and gain three bytes of value 3. A length that
        // is already a multiple of 8, including 0, gives 8 and is copied unchanged.
        int paddingBytes = blocksize - (plaintext.length % blocksize);

        if (paddingBytes != blocksize) {

            int ciphertextLength = plaintext.length + paddingBytes;
            bytes = Arrays.copyOf(plaintext, ciphertextLength);

            for(int i = plaintext.length; i < ciphertextLength; i++) {
                bytes[i] = (byte)paddingBytes;
            }

        } else {
        	bytes = plaintext.clone();
        }

        return bytes;
	}
    
    private static byte[] halfUnpadPKCS7(byte[] buf, int blocksize) 
    {
        byte[] bytes;
        // The last byte is read as unsigned. A value of 1 to 7 strips that many bytes, while 0 and
        // anything from 8 up keep the whole buffer, matching the pad side, which never adds a full
        // block.
        int padding = buf[buf.length - 1] & 0xFF;

        if (padding <= 7) {
            bytes = Arrays.copyOf(buf, buf.length - padding);
        } else {
            bytes = buf.clone();
        }

        return bytes;
    }
    
    public static String bytesToHex(byte[] bytes) 
    {
        char[] hexChars = new char[bytes.length * 2];

        for ( int j = 0; j < bytes.length; j++ ) {
            
            // Each byte becomes two hex digits, high nibble first; for example, byte -1 is read as
            // 0xFF and gives "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }
}
