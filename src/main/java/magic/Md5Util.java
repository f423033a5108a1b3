package magic;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * 计算字符数组的 MD5
     *
     * @param data 字符数组
     * @return MD5 二进制码流（16 字节）
     */
    public static byte[] md5(byte[] data) {
        MessageDigest md;
        
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md = null;
        }
        if (md == null) return null;
        
        md.update(data);
        return md.digest();
    }

    /**
     * 计算字符数组的 MD5
     *
     * @param data 字符数组
     * @return MD5 16 进制串（32 个字符）
     */
    public static String md5Hex(byte[] data) {
        return HexUtil.toHex(md5(data));
    }

    /**
     * 计算字符串的 MD5
     *
     * @param data 字符串
     * @return MD5 16 进制串（32 个字符）
     */
    public static String md5HexOfString(String data) {
        if (data == null) return "";
        return md5Hex(data.getBytes());
    }

}
