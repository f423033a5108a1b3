package magic;

public class HexUtil {

    /**
     * Encode elements in an array to HEX string.
     *
     * @param bytes
     *            target array
     * @return string
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) return null;
        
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
