/*
 * Picks a backend at runtime. On a VM named Dalvik it returns AndroidLogger, and elsewhere
 * JulLogger, each named by the class's simple name.
 */
package com.googlecode.mp4parser.logging;

public abstract class AbstractLogger {

    public static AbstractLogger getLogger(Class c) {
        if (System.getProperty("java.vm.name").equalsIgnoreCase("Dalvik")) {
            return new AndroidLogger(c.getSimpleName());
        } else {
            return new JulLogger(c.getSimpleName());
        }
    }

    public abstract void debug(String message);

    public abstract void error(String message);

    public abstract void warn(String message);
}
