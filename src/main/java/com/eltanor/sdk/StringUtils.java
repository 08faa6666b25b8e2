package com.eltanor.sdk;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Class with some often needed operations on strings like md5, hex to base64, etc.
 *
 */
final class StringUtils {

    /**
     * Lowercase digits, so md5 returns lowercase hex.
     */
    private final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Encode byte array to Base64 without padding.
     * @param byteArray The array to encode
     * @return The Base64 representation of the array
     */
    @SuppressLint( "NewApi" )
    private static String encodeBase64( byte[] byteArray ) {
        String base64 = null;
        // android.util.Base64 exists only from FROYO on. Only that path requests the URL-safe
        // alphabet; the fallback just strips '='.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            try {
                base64 = Base64Encoder.encode( byteArray );
                // Remove padding
                base64 = base64.replace( "=", "" );
            } catch ( IOException e ) {
                // null is returned when the fallback encoder fails.
                return null;
            }
        } else {
            // Encode to Base64 without padding or line wraps, using the URL and Filename safe alphabet
            base64 = Base64.encodeToString( byteArray, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }

        return base64;
    }

    /**
     * Parse a query string into a key-value mapping.
     * @param query The query string to parse
     * @return A mapping of key value pairs of the query string
     */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> queryMap = new HashMap<String, String>();

        // Pairs without exactly one '=' are dropped, so "a=1&b&c=2=3&d=" gives {a=1}. Later
        // duplicate keys overwrite earlier ones, and values are not URL-decoded.
        for (String param : query.split("&")) {
            String pair[] = param.split("=");
            if (pair.length == 2) {
                queryMap.put(pair[0], pair[1]);
            }
        }
        return queryMap;
    }

    /**
     * Create the md5 hash of the given String and return it as a hexadecimal String.
     * @param text The String to hash into md5
     * @return The hexadecimal representation of the md5 hash
     */
    static String md5( String text ) {
        // Stays "" if MD5 is unavailable.
        String md5String = "";
        try {
            MessageDigest md = MessageDigest.getInstance( "MD5" );
            md.update( text.getBytes() );
            byte[] digest = md.digest();

            char[] hexDigest = new char[digest.length * 2];
            for ( int i = 0; i < digest.length; i++ ) {
                // The signed byte sign-extends on >>, and the mask keeps only the high nibble. For
                // example, 0xA5 gives 'a' then '5'.
                hexDigest[i * 2] = HEX_DIGITS[digest[i] >> 4 & 0x0f];
                hexDigest[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
            }

            md5String = new String( hexDigest );
        } catch ( NoSuchAlgorithmException e ) {
            // This will happen when we get no MD5 hashes
        }

        return md5String;
    }

    /**
     * Convert a hexadecimal String to a Base64 representation of the String. (without padding if
     * possible)
     * @param hexString The hexadecimal String to convert
     * @return The Base64 representation of the hexadecimal String
     */
    static String hexToBase64( String hexString ) {
        // Each pair of hex digits, in either case, becomes one byte. For example, "ff01" gives
        // {0xFF, 0x01}.
        int len = hexString.length();
        // Assert hexString has even length
        byte[] byteArray = new byte[len / 2];

        for ( int i = 0; i < len; i += 2 ) {
            byteArray[i / 2] = (byte) ( ( Character.digit( hexString.charAt( i ), 16 ) << 4 ) + 
                    Character.digit( hexString.charAt( i+1 ), 16 ) );
        }

        return encodeBase64( byteArray );
    }
    
    /**
     * Capitalize the first character of the given String.
     * @param text The String to capitalize
     * @return The capitalized String
     */
    static String capitalize( String text ) {
        
        // null or empty input returns "".
        if ( text != null && text.length() != 0 ) {

            char first = text.charAt( 0 );
            // Only the first character changes. For example, "abc def" becomes "Abc def".
            if ( ! Character.isUpperCase( first ) ) {
                text = Character.toUpperCase( first ) + text.substring(1);
            }
            
        } else {
            text = "";
        }
        return text;
    }
}
