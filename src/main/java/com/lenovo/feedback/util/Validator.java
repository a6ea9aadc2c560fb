/*
 * Format checks for contact fields; every method returns false for null or empty input.
 */
package com.lenovo.feedback.util;

import android.text.TextUtils;

public class Validator {

    /**
     * Strips a leading +86, then accepts 1 plus 10 digits, or 0, a nonzero digit and 9 to 10 more
     * digits. Example: "+8613812345678" becomes "13812345678" and passes.
     */
    public static boolean isPhoneNumber(String phone) {
        boolean match = false;
        if (!TextUtils.isEmpty(phone)) {
            if (phone.startsWith("+86")) {
                phone = phone.substring("+86".length());
            }
            if (phone.matches("^1[0-9]{10}$")) {
                match = true;
            } else if (phone.matches("^0[1-9][0-9]{9,10}$")) {
                match = true;
            }
        }
        return match;
    }

    public static boolean isEmail(String str) {
        return TextUtils.isEmpty(str) ? false : str
                .matches("^[\\w\\-\\.]+@[\\w\\-\\.]+(\\.\\w+)+$");
    }

    public static boolean isQq(String str) {
        return !TextUtils.isEmpty(str) && str.matches("^\\d{5,10}$");
    }

}
