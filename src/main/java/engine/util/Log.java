package engine.util;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志管理器，目前输出日志到控制台和文件。
 * 
 * @see #init(String)
 * @see #setLevel(int)
 * @see #LEVEL_ALL
 * @see #LEVEL_DEBUG
 * @see #LEVEL_ERROR
 * @see #LEVEL_NONE
 * @see #TAG_DEBUG
 * @see #TAG_ERROR
 * @see #TAG_INFO
 */
public class Log {
	public static final int LEVEL_ALL = 0;

	public static final int LEVEL_DEBUG = 1;

	public static final int LEVEL_ERROR = 2;

	public static final int LEVEL_NONE = 3;
	static final String TAG_DEBUG = "Debug";
	static final String TAG_ERROR = "Error";
	static final String TAG_INFO = "Info";
	private static Date date;
	private static FileConnection logFile;

	private static PrintStream printStream;
	private static SimpleDateFormat dateFormat;
	private static int level = LEVEL_ALL;

	public static void close() throws IOException {
		if (printStream != null) {
			printStream.flush();
			// Only the file's own stream is closed; with no file it is System.out.
			if (printStream instanceof PrintStreamNew)
				printStream.close();
		}
		if (logFile != null)
			logFile.close();
	}

	/**
	 * 记录正常的日志，一般调试时使用。
	 */
	public static void debug(String msg) {
		// Levels are thresholds. Debug passes at LEVEL_ALL or LEVEL_DEBUG, error up to
		// LEVEL_ERROR, and LEVEL_NONE blocks everything.
		if (level <= LEVEL_DEBUG)
			log(TAG_DEBUG, msg);
	}

	/**
	 * 记录错误日志。
	 * 
	 * @param msg
	 *            错误信息
	 */
	public static void error(String msg) {
		if (level <= LEVEL_ERROR)
			log(TAG_ERROR, msg);
	}

	/**
	 * 记录一般的信息日志。
	 */
	public static void info(String info) {
		// Info is written only at LEVEL_ALL.
		if (level <= LEVEL_ALL)
			log(TAG_INFO, info);
	}

	/**
	 * 初始化log管理器
	 * 
	 * @param url
	 *            日志文件的url，可以是绝对路径也可以是相对路径。
	 */
	public static void init(String url) throws IOException {
		if (url != null) {
			// The file is created when missing, so later writes have a target.
			logFile = (FileConnection) Connector.open(url);
			if (!logFile.exists()) {
				logFile.create();
			}
			// Writing through PrintStreamNew means each line also gets that stream's own timestamp
			// prefix, ahead of the one added in log.
			printStream = new PrintStreamNew(logFile.openOutputStream());
			// On Android, stdout and stderr are sent into the log file as well.
			if (AppUtils.isAndroid()) {
				System.setErr(printStream);
				System.setOut(printStream);
			}
		} else
			printStream = System.out;
		date = new Date();
		dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
	}

	private static void log(String tag, String msg) {
		// Messages are dropped silently until init has run, because date is null before then.
		if (date != null) {
			date.setTime(System.currentTimeMillis());
			printStream
					.println(dateFormat.format(date) + "\t[" + tag + "]" + msg);
		}
	}

	/**
	 * 设置日志输出级别，如果是LEVEL_NONE,就不输出任何日志。<br>
	 * 缺省值必须为LEVEL_ALL
	 * 
	 * @see #LEVEL_ALL
	 * @see #LEVEL_DEBUG
	 * @see #LEVEL_ERROR
	 * @see #LEVEL_NONE
	 */
	public static void setLevel(int level) {
		Log.level = level;
	}
}
