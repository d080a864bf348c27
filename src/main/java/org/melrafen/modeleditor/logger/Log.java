/*
 * Writes timestamped, level-filtered text lines to one log file through static methods, so every
 * caller shares the same stream and threshold. While no file is open the stream is null and every
 * call is silently dropped; initialize with enabled true opens one, with false closes logging off
 * again. The short methods d, e, i, v, w and a each pass their level and its name to log, which
 * formats the line and hands it to write for the level check.
 */
package org.melrafen.modeleditor.logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Log {
	/**
	 * Higher numbers are more severe; write keeps a line only when its level is at most the
	 * current threshold.
	 */
	public static final int ASSERT = 7;
	public static final int ERROR = 6;
	public static final int WARN = 5;
	public static final int INFO = 4;
	public static final int DEBUG = 3;
	public static final int VERBOSE = 2;
	public static final int NONE = 0;

	private static PrintStream mOut = null;
	/**
	 * Threshold compared in write. With the default DEBUG (3) only VERBOSE (2) and DEBUG (3) lines
	 * pass; NONE (0) passes nothing, since every level is at least 2.
	 */
	private static int mLevel = DEBUG;

	/**
	 * Fields in order: timestamp, tag in brackets, level name, message, and a trailing part that
	 * is empty unless a Throwable is logged.
	 */
	private static final String LOG_FORMAT = "%s [%s] %s %s %s";
	private static final DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm:ss");

	public static void initialize(final File logFile, final boolean enabled)
			throws FileNotFoundException {
		if (enabled) {
			// A FileOutputStream opened this way truncates an existing file, so earlier content is
			// lost.
			mOut = new PrintStream(new FileOutputStream(logFile));
		} else {
			mOut = null;
		}
	}

	// Sets the maximum level that is still written.
	public static void setLevel(final int level) {
		mLevel = level;
	}

	public static void log(final String method, final int level, final String tag,
			final String msg) {
		// The empty last argument fills the trailing field, so these lines end with a space.
		final String log = String.format(LOG_FORMAT,
				dateFormat.format(Calendar.getInstance().getTime()), tag, method, msg, "");
		write(level, log);
	}

	public static void log(final String method, final int level, final String tag,
			final String msg, final Throwable tr) {
		final String log = String.format(LOG_FORMAT,
				dateFormat.format(Calendar.getInstance().getTime()), tag, method, tr.toString(), msg);
		write(level, log);
	}

	private static void write(final int level, final String msg) {
		// Both checks are needed: a null stream means logging is off, and the comparison drops
		// levels above the threshold.
		if ((mOut != null) && (mLevel >= level)) {
			mOut.println(msg);
		}
	}

	public static void d(final String tag, final String msg) {
		log("DEBUG", DEBUG, tag, msg);
	}

	public static void d(final String tag, final String msg, final Throwable tr) {
		log("DEBUG", DEBUG, tag, msg, tr);
	}

	public static void e(final String tag, final String msg) {
		log("ERROR", ERROR, tag, msg);
	}

	public static void e(final String tag, final String msg, final Throwable tr) {
		log("ERROR", ERROR, tag, msg, tr);
	}

	public static void i(final String tag, final String msg) {
		log("INFO", INFO, tag, msg);
	}

	public static void i(final String tag, final String msg, final Throwable tr) {
		log("INFO", INFO, tag, msg, tr);
	}

	public static void v(final String tag, final String msg) {
		log("VERBOSE", VERBOSE, tag, msg);
	}

	public static void v(final String tag, final String msg, final Throwable tr) {
		log("VERBOSE", VERBOSE, tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		log("WARN", WARN, tag, msg);
	}

	public static void w(final String tag, final String msg, final Throwable tr) {
		log("WARN", WARN, tag, msg, tr);
	}

	public static void a(final String tag, final String msg) {
		log("ASSERT", ASSERT, tag, msg);
	}

	public static void a(final String tag, final String msg, final Throwable tr) {
		log("ASSERT", ASSERT, tag, msg, tr);
	}
}
