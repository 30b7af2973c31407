/*
 * Stand-in for the host platform's logger interface, holding only the member that the library
 * calls. The real class comes from the host at run time; this one is not packaged.
 */
package kd.bos.logging;

/**
 * A named logger.
 */
public interface Log
{
    /**
     * Logs a warning with the error that caused it.
     *
     * @param message what went wrong
     * @param t the error
     */
    void warn(String message, Throwable t);
}
