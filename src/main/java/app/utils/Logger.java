package app.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.altair.AltAir;

/**
 * Every log line goes through AltAir.log. Both defaults use the "jk.altair" tag.
 */
public class Logger {

	private static Logger instance = null;
	
    
    /**
     * Log one line using default log tag
     * @param s value to send log
     */
    static public void log(String s) {
        logWithTag("jk.altair", s);
    }
    
    /**
     * Log one line using log tag provided
     * @param tag tag for logger
     * @param s value to send log
     */
    static public void logWithTag(String tag, String s) {
        AltAir.log(tag, s);
    }
    
    // Exception logging helpers
    /**
     * Print exception stack trace with tag provided
     * @param tag log tag
     * @param e exception object
     */
    static public void logException(String tag, Throwable e) {
    	logExceptionTrace(tag, e, false);
    }
	
    /**
     * Print exception stack trace with tag provided
     * @param tag log tag
     * @param e exception object
     * @param printOnStdErr will print exception to stderr if true
     */
	static public void logExceptionTrace(String tag, Throwable e, boolean printOnStdErr) {
    	// The stack trace is captured as text so it can go through the tag-based logger instead of
    	// stderr.
    	StringWriter sw = new StringWriter();
    	PrintWriter ps = new PrintWriter(sw);
    	e.printStackTrace(ps);
    	String s = sw.toString();
    	ps.close();
    	String message = e.getMessage();
    	// Writes three separate lines. A null message is logged as an empty string.
    	logWithTag(tag, "exception:");
    	logWithTag(tag, "message: " + (message != null ? message : ""));
    	logWithTag(tag, "stacktrace: " + (s != null ? s : ""));
    	if (printOnStdErr)
    		e.printStackTrace();
    }

    /**
     * Print exception stack trace with default tag
     * @param e exception object
     */
	static public void logExceptionDefault(Throwable e) {
		logExceptionTrace("jk.altair", e, false);
    }
}
