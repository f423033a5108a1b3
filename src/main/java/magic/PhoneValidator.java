package magic;

import android.text.TextUtils;

/**
 * Checks a phone number against the number pattern of its country code.
 */
public class PhoneValidator {

    public static final int VALID = 0;
    public static final int EMPTY = 1;
    public static final int INVALID = 2;

    /** 0 when phone is a valid number for countryCode. */
    public static int validate(String phone, String countryCode) {
        if (TextUtils.isEmpty(phone)) {
            return EMPTY;
        }
        return phone.matches(AccountPageUtils.patternOf(countryCode)) ? VALID : INVALID;
    }
}
