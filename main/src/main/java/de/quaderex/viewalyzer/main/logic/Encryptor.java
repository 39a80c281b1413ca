package de.quaderex.viewalyzer.main.logic;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

/**
 * Encodes a String with a TrippleDES algorithm.
 */
public class Encryptor {
    //~ Static fields/initializers ---------------------------------------------

    public static final String DESEDE_KEY_PREFIX = "ViewalyzerKey1";
    //~ Methods ----------------------------------------------------------------

    /**
     * encodes in a TripleDES algorithm
     *
     * @param   text Text to encode
     *
     * @return  the encoded String
     *
     * @throws  NoSuchAlgorithmException
     * @throws  NoSuchPaddingException
     * @throws  IOException
     * @throws  InvalidKeyException
     * @throws  IllegalBlockSizeException
     * @throws  BadPaddingException
     */
    public static String encode(String text, String keySuffix)
            throws NoSuchAlgorithmException, NoSuchPaddingException, IOException, InvalidKeyException,
                IllegalBlockSizeException, BadPaddingException {
        // text.getBytes() and new String() in decode both use the platform default charset, so
        // encode and decode must run under the same charset for non-ASCII text to round-trip.
        byte[] textToEncode = text.getBytes();

        // Get the object of DESede
        String key = DESEDE_KEY_PREFIX + keySuffix;
        // The raw key is the 14-character prefix plus the suffix. The default DESede provider
        // expects a 24-byte key, so a 10-byte ASCII suffix fits. A key of another length makes
        // init throw InvalidKeyException.
        byte[]                tripleDesKeyData = key.getBytes();
        SecretKey             myTripleDesKey = new SecretKeySpec(tripleDesKeyData, "DESede");
        // Without mode or padding given, the provider's default transformation is used. decode
        // relies on the same default.
        javax.crypto.Cipher   cipher = javax.crypto.Cipher.getInstance("DESede");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, myTripleDesKey);

        byte[]     ciphertext = cipher.doFinal(textToEncode);
        // The MIME encoder breaks lines after 76 characters, so decode must use the MIME decoder,
        // which skips the line breaks.
        return Base64.getMimeEncoder().encodeToString(ciphertext);
    }

    /**
     * Decodes from a TripleDES algorithm
     *
     * @param   code Text to decode
     *
     * @return  The decoded String
     *
     * @throws  InvalidKeyException
     * @throws  IllegalBlockSizeException
     * @throws  BadPaddingException
     * @throws  NoSuchAlgorithmException
     * @throws  NoSuchPaddingException
     * @throws  IOException
     */
    public static String decode(String code, String keySuffix)
            throws InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException,
                NoSuchPaddingException, IOException {
        byte[] textToDecode = Base64.getMimeDecoder().decode(code);

        // Get the object of DESede
        String key = DESEDE_KEY_PREFIX + keySuffix;

        byte[]                tripleDesKeyData = key.getBytes();
        SecretKey             myTripleDesKey = new SecretKeySpec(tripleDesKeyData, "DESede");
        javax.crypto.Cipher   cipher = javax.crypto.Cipher.getInstance("DESede");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, myTripleDesKey);

        byte[] ciphertext = cipher.doFinal(textToDecode);
        return new String(ciphertext);
    }

    /**
     * Returns the MD5 hash of the text as hex string.
     *
     * @param   text the text to hash
     *
     * @return  the hash as hex string
     *
     * @throws  NoSuchAlgorithmException if MD5 is not available
     */
    public static String getMd5Hash(String text) throws NoSuchAlgorithmException {
        MessageDigest     md = MessageDigest.getInstance("MD5");
        StringBuffer      sb = new StringBuffer();
        byte[]            buf = text.getBytes();
        byte[]            md5 = md.digest(buf);

        for (int i = 0; i < md5.length; i++) {
            // The leading "0" plus the last two characters pads each byte to two hex digits. 0x0a
            // gives "00a" → "0a", and 0xff gives "0ff" → "ff".
            String tmpStr = "0" + Integer.toHexString(0xff & md5[i]);
            sb.append(tmpStr.substring(tmpStr.length() - 2));
        }

        // MD5 has 16 bytes, so the result is always 32 lowercase hex characters.
        return sb.toString(); // return Hex data
    }
}
