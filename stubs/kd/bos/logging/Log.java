/*
 * Stand-in for the host platform's log, handed on to the JDK's System.Logger.
 */
package kd.bos.logging;

public class Log {

    private final System.Logger logger;

    Log(String name) {
        this.logger = System.getLogger(name);
    }

    public void info(String message) {
        logger.log(System.Logger.Level.INFO, message);
    }

    public void error(String message) {
        logger.log(System.Logger.Level.ERROR, message);
    }
}
