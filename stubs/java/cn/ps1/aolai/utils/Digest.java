/*
 * Stand-in for the cn.ps1.aolai framework (not served to this project): written from its callers.
 */
package cn.ps1.aolai.utils;

import java.security.SecureRandom;

/**
 * Short random codes and base-62 numbers.
 */
public class Digest {

    private static final String BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Digest() {
        throw new IllegalStateException("Utility class");
    }

    /** A random code of 8 base-62 characters. */
    public static String uuid8() {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            sb.append(BASE62.charAt(RANDOM.nextInt(62)));
        }
        return sb.toString();
    }

    /** A random code of 8 characters whose last two stand for i, so each i of a loop differs. */
    public static String uuid8(int i) {
        String idx = "00" + enBase62(Math.floorMod(i, 62 * 62));
        return uuid8().substring(0, 6) + idx.substring(idx.length() - 2);
    }

    /** The number written in base 62. */
    public static String enBase62(long num) {
        StringBuilder sb = new StringBuilder();
        long n = Math.abs(num);
        do {
            sb.insert(0, BASE62.charAt((int) (n % 62)));
            n /= 62;
        } while (n > 0);
        return sb.toString();
    }
}
