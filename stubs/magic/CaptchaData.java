/*
 * Stand-in for the sign-in SDK's captcha: the image to show and the id ("text") sent back with
 * the typed answer.
 */
package magic;

public class CaptchaData {
    public byte[] image;
    public String text;
}
