// Stand-in for the platform's kd.bos.util.StringUtils: the string helpers this module calls.
package kd.bos.util;

import java.security.SecureRandom;

public class StringUtils {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String getEmpty() {
        return "";
    }

    public static boolean isNumeric(String s) {
        return isNotEmpty(s) && s.chars().allMatch(Character::isDigit);
    }

    /** n random digits, the first one not 0. */
    public static String randomNumber(int n) {
        StringBuilder sb = new StringBuilder(n);
        sb.append(1 + RANDOM.nextInt(9));
        while (sb.length() < n) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /** n random letters. */
    public static String randomWord(int n) {
        StringBuilder sb = new StringBuilder(n);
        while (sb.length() < n) {
            sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return sb.toString();
    }
}
