/*
 * Returns random alphanumeric text from a shared SecureRandom in place of a value, never derived
 * from it.
 */
package com.teltatec.ps.pf.adapter.idp.helpers;

import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

public final class ObsfucationUtil {

    private static final int LOW = 16;
    private static final int HIGH = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private ObsfucationUtil() { }

    public static String obsfucate(String string) {
        if (StringUtils.isBlank(string)) {
            return null;
        }
        // nextInt(16) gives 0 to 15, so the length is 16 to 31 whatever the input.
        int length = RANDOM.nextInt(LOW) + LOW;
        return RandomStringUtils.randomAlphanumeric(length);
    }

    public static String obsfucate(int length) {
        int incomingLenth = length;
        // Lengths of 16 or less become a random 16 to 31; e.g. 40 yields exactly 40.
        if (incomingLenth <= LOW) {
            incomingLenth = RANDOM.nextInt(LOW) + LOW;
        }
        return RandomStringUtils.randomAlphanumeric(incomingLenth);
    }

}
