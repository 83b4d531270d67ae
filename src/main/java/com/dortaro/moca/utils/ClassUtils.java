package com.dortaro.moca.utils;

/**
 * Class lookup helpers.
 */
public class ClassUtils {

    public static boolean existsClass(String className) {
        try {
            // Loads and initializes the class; any error, not only a missing class, yields false.
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
