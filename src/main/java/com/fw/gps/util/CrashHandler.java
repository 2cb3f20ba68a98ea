/*
 * Records uncaught exceptions. init saves the previous default handler and installs this singleton
 * in its place, so a crash on any thread reaches uncaughtException. That calls handleException,
 * which shows the message in a toast, gathers app version and Build fields into deviceInfo, and
 * writes them with the stack trace to a log file. The process is then killed after a pause, and
 * the saved handler runs only for a null throwable. init must run before any crash, since the
 * toast and the log path use the stored context.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// 用于捕捉应用的崩溃日志，并写入SD卡
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Created eagerly, and the private constructor keeps this the only instance.
	 */
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;
	/**
	 * Kept across calls, so each collection overwrites the same keys. As a HashMap, its order in
	 * the log is unspecified.
	 */
	private Map deviceInfo = new HashMap();
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	private boolean handleException(final Throwable ex) {
		if (ex == null) {
			return false;
		}
		final String msg = ex.getLocalizedMessage();
		// 使用Toast来显示异常信息
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();

		collectDeviceInfo(context);

		saveCrashLog(ex);

		return true;
	}

	/**
	 * Writes the collected device info and the stack trace to the app's external "crash" directory,
	 * but only when external storage is mounted. The file name is still returned even when nothing was written. Returns
	 * null if writing throws.
	 */
	private String saveCrashLog(Throwable ex) {
		StringBuffer crashInfo = new StringBuffer();
		for (Object key : deviceInfo.keySet()) {
			crashInfo.append(key + "=" + deviceInfo.get(key) + "\n");
		}

		StringWriter traceWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(traceWriter);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			Log.i("tracelog", "cause:" + cause.toString() + "--");

			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = traceWriter.toString();
		Log.i("tracelog", "result:" + result);

		crashInfo.append(result);
		try {
			long timestamp = System.currentTimeMillis();
			String time = dateFormat.format(new Date());
			String fileName = "crash-" + time + "-" + timestamp + ".log"; // 保存错误信息

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String path = context.getExternalFilesDir("crash").getPath()
						+ "/";
				File dir = new File(path);
				if (!dir.exists())
					dir.mkdirs();
				FileOutputStream fos = new FileOutputStream(path + fileName);
				try {
					fos.write(crashInfo.toString().getBytes());
				} finally {
					fos.close();
				}
			}

			return fileName;
		} catch (Exception exception) {
			Log.e("CrashHandler", "an error occured while writing file...",
					exception);
		}

		return null;
	}

	public void collectDeviceInfo(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				String versionName = packageInfo.versionName;
				if (versionName == null)
					versionName = "null";
				String versionCode = "" + packageInfo.versionCode;
				this.deviceInfo.put("versionName", versionName); // 版本
				this.deviceInfo.put("versionCode", versionCode); // 版本编号
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CrashHandler",
					"an error occured when collect package info",
					e);
		}
		// Build's fields are static, so get(null) reads them and each field name becomes a key. A
		// field whose value is null throws on toString, and the catch below logs it and skips that
		// field.
		Field[] fields = Build.class.getDeclaredFields();
		int fieldCount = fields.length;
		for (int i = 0;; i++) {
			if (i >= fieldCount)
				return;
			Field field = fields[i];
			try {
				field.setAccessible(true);
				this.deviceInfo.put(field.getName(), field.get(null)
						.toString());
				Log.d("CrashHandler", field.getName() + " : "
						+ field.get(null));
			} catch (Exception e) {
				Log.e("CrashHandler", "an error occured when collect crash info",
						e);
			}
		}
	}

	public void init(Context context) {
		this.context = context;
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for a null throwable, so the saved handler is used
		// only then and only if one existed. Every other case ends the process here.
		if (!handleException(ex) && this.defaultHandler != null) {
			// 让系统默认的异常处理器来处理
			this.defaultHandler.uncaughtException(thread, ex);
		} else {
			// 等待几秒后，退出程序
			try {
				// The pause gives the toast thread time to show the message before the process is
				// killed.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e("CrashHandler", "error : ", e);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	}

}
