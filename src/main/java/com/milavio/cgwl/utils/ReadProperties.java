/*
 * Loads cgwl.properties from the class path once, when the class is first used. If loading fails,
 * the error is printed and the table stays empty.
 */
package com.milavio.cgwl.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read once from cgwl.properties on the class path.
 */
public class ReadProperties {

    private static Properties properties = new Properties();

    static {
        try {
            InputStream in = ReadProperties.class.getResourceAsStream("/cgwl.properties");
            properties.load(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getPropertyByStr(String key) {
        // Null for a key that is not in the file, or for any key when loading failed.
        return properties.getProperty(key);
    }
}
