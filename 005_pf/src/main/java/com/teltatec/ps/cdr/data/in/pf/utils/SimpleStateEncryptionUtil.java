package com.teltatec.ps.cdr.data.in.pf.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple utility to encrypt "state"
 */
public final class SimpleStateEncryptionUtil {
    
    private static final Log LOGGER = LogFactory.getLog(SimpleStateEncryptionUtil.class);
    
    /**
     * Private constructor to prevent instantiation.
     */
    private SimpleStateEncryptionUtil() {
    }
    
    /**
     * Encrypt the input
     * @param str - input to encrypt
     * @return the encrypted string
     */
    public static String encrypt(String str) {
        StringBuilder resultBuilder = new StringBuilder();

        // encrypt the message with a very simple method
        SecureRandom secRand = new SecureRandom();
        for(int i=0;i<str.length();i++)
        {
            int code = Math.round(secRand.nextFloat() * 8.0F + 1.0F);
            resultBuilder.append(code)
                .append(Integer.toHexString(str.charAt(i) ^ code))
                .append('-');
        }
        
        String result = resultBuilder.toString();
        String finalResult = Base64.getEncoder().encodeToString(result.substring(0, result.lastIndexOf('-')).getBytes());
        
        try {
            return URLEncoder.encode(finalResult, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return finalResult;
        }
    }
    
    /**
     * decrypt the encoded string
     * @param encodedStr - encrypted string
     * @return the decrypted string
     */
    public static String decrypt(String encodedStr) {
        String str = null;
        
        try {
            str = URLDecoder.decode(encodedStr, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            LOGGER.error("Unable to decrypt encoded string", ex);
        }

        str = new String(Base64.getDecoder().decode(str));
        str = str.replace("-","");

        // decrypt the string
        StringBuilder result = new StringBuilder();

        for(int i=0;i<str.length();i+=3) {
            String hex = str.substring(i+1,i+3);
            result.append ( (char)( Integer.parseInt (hex, 16) ^ Integer.parseInt(String.valueOf(str.charAt(i))) ) );
        }
        
        return result.toString();
    }
}
