/*
 * Stand-in for the cn.ps1.aolai framework (not served to this project): written from its callers.
 */
package cn.ps1.aolai.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings read from conf.properties in the main resources.
 */
public class ConfUtil {

    /** The SQL words that a branch condition may use. */
    public static final String[] SQL_EXPR = {
        "and", "or", "not", "like", "in", "is", "null", "between",
        "=", "!=", "<>", "<", ">", "<=", ">="
    };

    private static final Properties CONF = new Properties();

    static {
        try (InputStream in = ConfUtil.class.getResourceAsStream("/conf.properties")) {
            CONF.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("conf.properties", e);
        }
    }

    private ConfUtil() {
        throw new IllegalStateException("Utility class");
    }

    /** The comma list of key names kept under "valid." + name, or "" when none. */
    public static String getValid(String name) {
        return CONF.getProperty("valid." + name, "");
    }

    /** The most rows that one list answers. */
    public static int limitRows() {
        return Integer.parseInt(CONF.getProperty("limitRows", "1000"));
    }
}
