/*
 * Static logging front end that sends each message to android.util.Log, appends it to a text file,
 * or both, depending on per-level show and write flags. Each level method checks its two flags,
 * and the format overloads build the message and delegate to it. For every write, storeLog() opens
 * android.log under external storage, appends one line and closes it. The flags are shared static
 * state with only debug display on at start, and setLogShow() changes them.
 */
package com.fenvatia.blesdk.log;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class Log {
	/**
	 * Shared by every thread that logs, hence the lock in timeFormat().
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
	/**
	 * Appended to the external storage root to form the log folder.
	 */
	public static String logDirectory = "/yunmaible/Log";
	// 各个Log类型是否显示、写文件的標識
	private static boolean verboseShow = false;
	private static boolean verboseWrite = false;
	private static boolean infoShow = false;
	private static boolean infoWrite = false;
	private static boolean warnShow = false;
	private static boolean warnWrite = false;
	private static boolean errorShow = false;
	private static boolean errorWrite = false;
	/**
	 * Only debug display starts enabled; all file writing starts disabled.
	 */
	private static boolean debugShow = true;
	private static boolean debugWrite = false;

	/*
	 * verbose 冗长，冗余，啰嗦
	 * */
	public static void verbose(String tag, String message) {
		if (verboseShow) {
			android.util.Log.v(tag, " " + message);
		}
		if (verboseWrite) {
			storeLog("v", tag, message);
		}
	}

	/**
	 * 传递的Object参数为各种占位符所对应的参数。
	 * @param tag
	 * @param format
	 * @param args
	 */
	public static void verbose(String tag, String format, Object... args) {
		// With no arguments the format string is logged verbatim, so a message such as "load 100%"
		// never reaches String.format, which would throw on the lone %.
		verbose(tag, args.length > 0 ? String.format(format, args) : format);
	}

	public  static boolean  logFilter(String params){
		// Returns true to keep the tag. A null tag, the two exact names, and any tag containing
		// NetMsg or NetManager are rejected; for example "NetManagerImpl" gives false.
		return params !=null &&
				!(params.equals("HttpManager")
				|| params.equals("HttpConnectorForApache")
				|| params.contains("NetMsg")
		  		|| params.contains("NetManager")
				);
	}
	
	/*
	 * 对BUG分析调试-->>输出 一般调试信息 -->>log.d("vCardSDUrl: ", "vCardSDUrl="+str);
	* */
	public static void debug(String tag, String message) {
		if (debugShow) {
			android.util.Log.d(tag, " " + message);
		}
		// Only debug writes consult logFilter, so filtered tags still reach the console when
		// debugShow is on.
		if (debugWrite  && logFilter(tag)) {

			storeLog("d", tag, message);
		}
	}

	public static void debug(String tag, String format, Object... args) {
		debug(tag, args.length > 0 ? String.format(format, args) : format);
	}

	public static void printStackTrace(String tag, Throwable t) {
		if (errorShow) {
			// The console gets only t.toString() at info priority; the full stack trace goes only
			// to the file.
			android.util.Log.i(tag, " " + t);
		}
		if (errorWrite) {
			// The trace is printed into a StringWriter so it can be stored as one message.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			storeLog("e", tag, sw.toString());
		}
	}

	/*
	 * 一般消息，重大事件、记录步骤
	 * */
	public static void info(String tag, String message) {
		if (infoShow) {
			android.util.Log.i(tag, " " + message);
		}
		if (infoWrite) {
			storeLog("i", tag, message);
		}
	}

	public static void info(String tag, String format, Object... args) {
		info(tag, args.length > 0 ? String.format(format, args) : format);
	}
	
	/*
	 * 警告级别
	 * 可恢复的错误，需要做进一步排除
	* */
	public static void warn(String tag, String message) {
		if (warnShow) {
			android.util.Log.w(tag, " " + message);
		}
		if (warnWrite) {
			storeLog("w", tag, message);
		}
	}

	public static void warn(String tag, String format, Object... args) {
		warn(tag, args.length > 0 ? String.format(format, args) : format);
	}

	public static void warn(String tag, String message, Throwable throwable) {
		if (warnShow) {
			android.util.Log.w(tag, " " + message, throwable);
		}
		if (warnWrite) {
			// The throwable is shown on the console, but only the message is written to the file.
			storeLog("w", tag, message);
		}
	}

	/*
	 * MsgLst 消息监听，显示的条件与错误相同
	* */
	public static void msgLst(String tag, String message) {

		// Uses the error flags and the e type, so its file lines are labelled Error.
		if (errorShow) {
			android.util.Log.e(tag, " " + message);
		}
		if (errorWrite) {
			storeLog("e", tag, message);
		}
	}

	/*
	 * 错误
	* */
	public static void error(String tag, String message) {
		if (errorShow) {
			android.util.Log.e(tag, " " + message);
		}
		if (errorWrite) {
			storeLog("e", tag, message);
		}
	}

	public static void error(String tag, String format, Object... args) {
		error(tag, args.length > 0 ? String.format(format, args) : format);
	}

	public static void error(String tag, String message, Throwable throwable) {
		if (errorShow) {
			android.util.Log.e(tag, " " + message, throwable);
		}
		if (errorWrite) {
			// As in warn, the throwable reaches the console but not the file.
			storeLog("e", tag, message);
		}
	}
	
	/**
	 * Verbose - 冗长，冗余，啰嗦
Debug -- 对BUG分析调试
info -- 一般消息
warning -- 警告级别
error -- 错误
stackTrace -- 错误跟踪
msgLst -- 消息监听
	 * @param type
	 * @param tag
	 * @param msg
	 */
	public static void  storeLog(String type, String  tag, String msg){
		FileOutputStream fos = null;
		PrintWriter pw = null;
		try {
			// The file is opened in append mode and closed on every call, so entries accumulate
			// and nothing stays open between calls.
			File logFile = createLogFile("android.log");
			// If the file is not exist, return.
			if (logFile == null){
				return;
			}
			fos = new FileOutputStream(logFile, true);
			if (fos == null){
				return;
			}
			pw = new PrintWriter(fos);
			if (pw != null) {
				// timeFormat(0) means the current time.
				String time = timeFormat(0);
				// Each type letter picks a label. An unrecognised letter writes nothing, though
				// the stream is still flushed.
				if (type.equals("e")) {
					// The trailing \r followed by println's \n line separator on Android gives
					// each entry a CRLF ending.
					pw.println(time + " Error:>>" + tag + "<<  " + msg + "\r");
				} else if (type.equals("d")) {
					pw.println(time + " Debug:>>" + tag + "<<  " + msg + "\r");
				} else if (type.equals("i")) {
					pw.println(time + " Info:>>" + tag + "<<   " + msg + "\r");
				} else if(type.equals("w")){
					pw.println(time + " Warning:>>" + tag + "<<   " + msg + "\r");
				}else if(type.equals("v")){
					pw.println(time + " Verbose:>>" + tag + "<<   " + msg + "\r");
				}else if(type.equals("f")){
					pw.println(time + " File:>>" + tag + "<<   " + msg + "\r");
				}
			}
			pw.flush();
			
		} catch (FileNotFoundException e) {
			// Failures are only printed, so logging never throws to the caller.
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			try{
				if (fos != null){
					fos.close();
				}
				if (pw != null){
					pw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 时间格式化
	 */
	public static String timeFormat(long time) {
		String ret = "";
		Date date = new Date();
		// Only positive times are used; 0 or a negative value formats the current moment as
		// yyyy-MM-dd HH:mm:ss.
		if (0 < time) {
			date = new Date(time);
		}
		// SimpleDateFormat keeps mutable state, so the shared instance is used under its own lock.
		synchronized (dateFormat) {
			ret = dateFormat.format(date);
		}
		return ret;
	}

	/**
	 * 创建Log日志文件
	 */
	private static File createLogFile(String fileName) {
		File logFile = null;
		String sdPath = null;
		String state = Environment.getExternalStorageState();
		// Without mounted external storage sdPath stays null and null is returned, which makes
		// storeLog skip the write.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			 sdPath = Environment.getExternalStorageDirectory() + logDirectory;
		}
		// If thedir is not exist, we make it;
		if (sdPath != null) {
			File fileDir = new File(sdPath);
			if (fileDir != null && !fileDir.exists()){
				android.util.Log.i("Log", "fileDir is no exists!");
				// If the folder cannot be created, null is returned and nothing is written.
				if (fileDir != null && !fileDir.mkdirs()){
					return logFile;
				}
			}
			// The file is not created here; FileOutputStream creates it when storeLog opens it.
			logFile = new File(sdPath, fileName);
		}
		return logFile;
	}

	/**
	 * The _WRITE values control file output and the others console output, while NONE, ALL and
	 * ALL_WRITE set several flags at once.
	 */
	public static enum LoglevelType {
		TYPE_VERBOSE, TYPE_DEBUG, TYPE_ERROR, TYPE_INFO, TYPE_WARN, TYPE_VERBOSE_WRITE,
		TYPE_DEBUG_WRITE, TYPE_ERROR_WRITE, TYPE_INFO_WRITE, TYPE_WARN_WRITE, NONE, ALL, ALL_WRITE
	}

	/**设置Log显示、写文件的程度
	 * 
	 * @param type
	 */

	public static void setLogShow(LoglevelType type) {
		// NONE is the only value that clears flags. Every other value only turns flags on, so
		// settings accumulate across calls.
		if (type == LoglevelType.NONE) {
			verboseShow = false;
			verboseWrite = false;
			infoShow = false;
			infoWrite = false;
			warnShow = false;
			warnWrite = false;
			errorShow = false;
			errorWrite = false;
			debugShow = false;
			debugWrite = false;
		} else if (type == LoglevelType.ALL) {
			// 只显示，不写文件
			verboseShow = true;
			infoShow = true;
			warnShow = true;
			errorShow = true;
			debugShow = true;
		} else if (type == LoglevelType.ALL_WRITE) {
			verboseShow = true;
			verboseWrite = true;
			infoShow = true;
			infoWrite = true;
			warnShow = true;
			warnWrite = true;
			errorShow = true;
			errorWrite = true;
			debugShow = true;
			debugWrite = true;
		} else if (type == LoglevelType.TYPE_VERBOSE) {
			// Enabling one level leaves the others unchanged. For example, TYPE_ERROR after NONE
			// shows error, msgLst and printStackTrace output on the console and nothing else.
			verboseShow = true;
		} else if (type == LoglevelType.TYPE_VERBOSE_WRITE) {
			verboseWrite = true;
		} else if (type == LoglevelType.TYPE_INFO) {
			infoShow = true;
		} else if (type == LoglevelType.TYPE_INFO_WRITE) {
			infoWrite = true;
		} else if (type == LoglevelType.TYPE_WARN) {
			warnShow = true;
		} else if (type == LoglevelType.TYPE_WARN_WRITE) {
			warnWrite = true;
		} else if (type == LoglevelType.TYPE_ERROR) {
			errorShow = true;
		} else if (type == LoglevelType.TYPE_ERROR_WRITE) {
			errorWrite = true;
		} else if (type == LoglevelType.TYPE_DEBUG) {
			debugShow = true;
		} else if (type == LoglevelType.TYPE_DEBUG_WRITE) {
			debugWrite = true;
		}
	}
}
