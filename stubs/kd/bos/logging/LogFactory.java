/*
 * Stand-in for the host platform's logger factory. It hands each Log on to java.util.logging, on
 * the logger named after the class.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Creates the Log of a class.
 */
public final class LogFactory
{
    private LogFactory()
    {
    }

    /**
     * Gives a Log that writes to the java.util.logging logger named after the class.
     *
     * @param clazz the class that logs
     * @return its Log
     */
    public static Log getLog(Class<?> clazz)
    {
        Logger logger = Logger.getLogger(clazz.getName());
        return (message, t) -> logger.log(Level.WARNING, message, t);
    }
}
