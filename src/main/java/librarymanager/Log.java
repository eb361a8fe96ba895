package librarymanager;

import java.util.logging.Level;

/**
 * Console output of the program. Info and error lines always show; -v adds
 * fine lines and -vv finest lines too.
 */
public class Log {

    public static final Level FINE = Level.FINE;
    public static final Level FINEST = Level.FINEST;
    public static Level verbosity = Level.INFO;

    private static void print(Level level, String msg) {
        if (level.intValue() >= verbosity.intValue()) {
            System.out.println(msg);
        }
    }

    public static void info(String msg) {
        print(Level.INFO, msg);
    }

    public static void fine(String msg) {
        print(FINE, msg);
    }

    public static void finest(String msg) {
        print(FINEST, msg);
    }

    public static void error(String msg) {
        System.err.println(msg);
    }

    public static void error(String msg, Throwable t) {
        System.err.println(msg);
        t.printStackTrace();
    }
}
