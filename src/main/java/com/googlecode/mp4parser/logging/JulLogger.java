/*
 * Adapts AbstractLogger to java.util.logging, logging debug at FINE, warn at WARNING and error at
 * SEVERE.
 */
package com.googlecode.mp4parser.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JulLogger extends AbstractLogger {

    Logger logger;

    public JulLogger(String name) {
        // java.util.logging returns the same logger for the same name, so instances for one class
        // share configuration.
        logger = Logger.getLogger(name);
    }

    @Override
    public void debug(String message) {
        logger.log(Level.FINE, message);
    }

    @Override
    public void error(String message) {
        logger.log(Level.SEVERE, message);
    }

    @Override
    public void warn(String message) {
        logger.log(Level.WARNING, message);
    }
}
