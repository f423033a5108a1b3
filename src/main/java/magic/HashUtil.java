package magic;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class HashUtil {

    /**
     * Calculate digest of a file.
     * 
     * @param algorithm the algorithm to use
     */
    public static byte[] digestFile(String algorithm, File file) {
        try {
            return digestStream(algorithm, new FileInputStream(file));
        }catch(Exception e) {
            Log.e("HashUtil","",e);
            return null;
        }
    }

    /**
     * Calculate digest from an input stream.
     * 
     * @param algorithm the algorithm to use
     * @param ins the stream
     */
    public static byte[] digestStream(String algorithm, InputStream ins) {
        try {
            byte[] buffer = new byte[1024];
            MessageDigest md = MessageDigest.getInstance(algorithm);
            do {
                int numRead = ins.read(buffer);
                if(numRead > 0) {
                    md.update(buffer, 0, numRead);
                }
                if(numRead == -1) break;
            }while(true);
            
            return md.digest();
        }catch(Exception e) {
            Log.e("HashUtil","",e);
            return null;
        } finally {
            try { ins.close(); } catch( Exception e ) {}
        }
    }

    /**
     * Encode elements in an array to HEX string.
     *
     * @param bytes
     *            target array
     * @return string
     */
    public static String toHex(byte[] bytes) {

        final char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                               '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuilder ret = new StringBuilder(bytes.length*2);
        
        for (int i = 0; i < bytes.length; i++) {
            ret.append(DIGITS[(bytes[i] >> 4) & 0x0F]);
            ret.append(DIGITS[bytes[i] & 0x0F]);
        }
        
        return ret.toString();
    }

}
