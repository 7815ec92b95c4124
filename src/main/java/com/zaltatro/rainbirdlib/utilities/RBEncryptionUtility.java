package com.zaltatro.rainbirdlib.utilities;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is a collection of methods used to decrypt and encrypt requests
 */

public class RBEncryptionUtility {
    private static final String TAG = "RBEncryptionUtility";

    public static boolean DEBUG;


    /**
     * This method decrypts an AES 256 encrypted byte array into a string
     * @param isParameters - whether to verify the leading hash against the decrypted text
     * @param password     - password the key is derived from
     * @param encrypted    - byte array of the encrypted text from server
     * @return string from the byte array that was encrypted using AES256
     */
    public static String decryptRequest(boolean isParameters,
                                        String password,
                                        byte[] encrypted)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException {

        // The key is the 32-byte SHA-256 of the password, which selects AES-256.
        byte[] ePassword = StringUtils.stringToByteArrayHash(password);
        SecretKeySpec sks = new SecretKeySpec(ePassword, "AES");

        // The package layout is the 32-byte SHA-256 of the plaintext, then a 16-byte IV, then the
        // ciphertext, matching what encryptRequest produces.
        byte[] packagePassword = Arrays.copyOfRange(encrypted, 0, 32);
        byte[] initialisationVector = Arrays.copyOfRange(encrypted, 32, 48);
        byte[] cipherText = Arrays.copyOfRange(encrypted, 48, encrypted.length);

        //create the cipher processor and initialise it for AES256 with NoPadding
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // With NoPadding the ciphertext length must be a multiple of 16, or doFinal throws
        // IllegalBlockSizeException.
        cipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(initialisationVector));
        //actually pass the cipher text to be decrypted using the cipher we have just created.
        byte[] decrypted = cipher.doFinal(cipherText);
        //convert the decrypted text to a string from utf-8
        String output = new String(decrypted, StandardCharsets.UTF_8);
        byte[] testPassword = StringUtils.stringToByteArrayHash(output);

        // The leading 32 bytes are checked only when isParameters is true. A hash mismatch is
        // reported as InvalidKeyException.
        if (isParameters && !Arrays.deepEquals(
                ArrayUtilities.primitiveByteToObject(testPassword),
                ArrayUtilities.primitiveByteToObject(packagePassword))) {
            throw new InvalidKeyException();
        }

        //strip the zero padding
        String cleanFinalString = output.replaceAll("[\0]", "");

        return cleanFinalString;
    }

    /**
     * This method encrypts a string into a byte stream encrypted using AES256
     * @param password - password the key is derived from
     * @param text     - string to encrypt
     * @return encrypted bytes
     */
    public static byte[] encryptRequest(String password, String text) {
        try {
            // The key is derived the same way as in decryptRequest, so the same password decrypts
            // the output.
            byte[] keyBytes = StringUtils.stringToByteArrayHash(password);
            // Zero padding to a 16-byte multiple is needed because the cipher adds no padding of
            // its own.
            byte[] textBytes = StringUtils.getPaddedByteArrayFromString(text);
            byte[] passwordForPackage = StringUtils.stringToByteArrayHash(text);

            SecretKeySpec knewKey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // No IV is supplied, so the provider generates one. It is read back below so that it
            // can travel inside the package.
            cipher.init(Cipher.ENCRYPT_MODE, knewKey);

            AlgorithmParameters params = cipher.getParameters();
            //get initialisation vector for decryption
            byte[] initialisationVector = params.getParameterSpec(IvParameterSpec.class).getIV();
            //actually encrypt it
            byte[] encryptedTextBytes = cipher.doFinal(textBytes);

            // The output is hash (32 bytes), IV (16) and ciphertext, so a 5-byte text yields 32 +
            // 16 + 16 = 64 bytes.
            Byte[] completePackage = ArrayUtilities.concat(ArrayUtilities.primitiveByteToObject(passwordForPackage), ArrayUtilities.primitiveByteToObject(initialisationVector));
            byte[] output = ArrayUtilities.byteObjectToPrimitives(ArrayUtilities.concat(completePackage, ArrayUtilities.primitiveByteToObject(encryptedTextBytes)));

            return output;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows the original exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so any Throwable passes through. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)", and the
        // method never actually returns.
        throw (T) thrown;
    }

}
