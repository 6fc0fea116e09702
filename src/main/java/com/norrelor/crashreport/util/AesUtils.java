/*
 * Encrypts and decrypts strings with AES in ECB mode, passing ciphertext as Base64 text. There are
 * two key sources. getKey uses the raw bytes of the whole secret, and getDerivedKey uses only the
 * 16 characters at indexes 8 to 23 of the secret. Encryption pads with PKCS5, while decryption
 * runs with no padding and then trims the result. Every public method returns null when any step
 * throws, so a bad key, bad Base64 and a bad block length all look the same to the caller.
 */
package com.norrelor.crashreport.util;

import android.util.Base64;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesUtils {
    /**
     * Each constant carries the exact transformation or algorithm string given to
     * Cipher.getInstance or SecretKeySpec.
     */
    enum AesMode {
                  AES("AES"),
                  AESTYPE1("AES/ECB/PKCS5Padding"),
                  AESTYPE("AES/ECB/NoPadding");
        
            private String value;
            AesMode(String value) {
                
                    this.value = value;
                }
            @Override
            public final String toString() {
                
                    return this.value;
                }
    }
    
    public static String encrypt(String secret, String data) {
                
            try {
                        Key key = AesUtils.getKey(secret);
                        // PKCS5 padding accepts any data length and rounds the output up to the
                        // next 16-byte block, so 20 bytes of data give 32 bytes of ciphertext.
                        Cipher cipher = Cipher.getInstance(AesMode.AESTYPE1.toString());
                        cipher.init(Cipher.ENCRYPT_MODE, key);
                        byte[] en_result = cipher.doFinal(data.getBytes());
                        // Flag 0 is Base64.DEFAULT, which inserts line breaks into long output.
                        return new String(Base64.encode(en_result, 0));
                    } catch (Exception e) {
                            
                        return null;
                    }
        }
    
    /**
     * The secret's bytes in the platform default charset become the key as they are. AES accepts
     * only 16, 24 or 32 bytes, so any other length makes cipher.init throw and the caller return
     * null.
     */
    private static Key getKey(String secret) {
            
        return new SecretKeySpec(secret.getBytes(), AesMode.AES.toString());
    }

    public static String encryptWithDerivedKey(String secret, String data) {
        try {
            Key key = AesUtils.getDerivedKey(secret);
            Cipher cipher = Cipher.getInstance(AesMode.AESTYPE1.toString());
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] en_result = cipher.doFinal(data.getBytes());
            return new String(Base64.encode(en_result, 0));
        } catch (Exception e) {
            return null;
        }
    }

    //取第8到24位共16字节作为密钥
    private static Key getDerivedKey(String secret) {
        // substring throws for a secret shorter than 24 characters, which makes the caller return
        // null. For a 30-character secret, characters 8 through 23 form the key and the rest are
        // ignored.
        String key16 = secret.substring(8, 24);
        return new SecretKeySpec(key16.getBytes(), AesMode.AES.toString());
    }
        
    public static String decrypt(String secret, String data) {
            
            try {
                        Key key = AesUtils.getKey(secret);
                        // With no padding, the decoded input must be a whole number of 16-byte
                        // blocks or doFinal throws. PKCS5 pad bytes left by encrypt have values 1
                        // to 16, all below the space character, so trim strips them. Any leading
                        // or trailing whitespace of the original text is stripped as well.
                        Cipher cipher = Cipher.getInstance(AesMode.AESTYPE.toString());
                        cipher.init(Cipher.DECRYPT_MODE, key);
                        byte[] de_result = cipher.doFinal(Base64.decode(data, 0));
                        return new String(de_result).trim();
                    } catch (Exception e) {
                        
                        return null;
                    }
        }

    public static String decryptWithDerivedKey(String secret, String data) {
        try {
            Key key = AesUtils.getDerivedKey(secret);
            Cipher cipher = Cipher.getInstance(AesMode.AESTYPE.toString());
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Uses the same no-padding decryption and trimming as decrypt, with the key taken from
            // characters 8 to 23 of the secret.
            byte[] de_result = cipher.doFinal(Base64.decode(data, 0));
            return new String(de_result).trim();
        } catch (Exception e) {
            return null;
        }
    }
        
    }
