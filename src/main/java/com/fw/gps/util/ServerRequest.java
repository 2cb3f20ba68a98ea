/*
 * Sends one form-encoded POST per execute call and delivers the reply on the UI thread. execute
 * must run on the main thread with an Activity context, because it may open a ProgressDialog
 * there. The network call runs on a new thread, and its result is posted back to the main looper,
 * where the dialog is dismissed before the listener runs. Every failure turns into an empty
 * string, so a listener cannot tell an error from an empty reply.
 */
package com.fw.gps.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fw.gps.xinmai.yichen.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One call to the tracker server. execute POSTs the parameters form-encoded to
 * <endpoint>/<method> on a background thread and hands the reply body, as it is, to the listener
 * on the main thread together with the request code given here. A failed request hands the
 * listener an empty reply. A progress text (or a true flag) shows a ProgressDialog from execute
 * until the reply comes; null or false shows none.
 */
public class ServerRequest {
	public interface ResponseListener {
		void onResponse(String method, int requestCode, String result);
	}

	/** Requests sent whose reply has not reached the listener yet. */
	static final AtomicInteger inFlight = new AtomicInteger();

	private final Context context;
	private final String url;
	private final int requestCode;
	private final CharSequence progressText;
	private final String method;
	private ResponseListener listener;
	private ProgressDialog dialog;

	public ServerRequest(Context context, int requestCode, String progressText, String method) {
		this(context, null, requestCode, progressText, method);
	}

	public ServerRequest(Context context, int requestCode, boolean showProgress, String method) {
		this(context, null, requestCode, showProgress, method);
	}

	/** Posts to the given endpoint instead of the server's (the vendor services). */
	public ServerRequest(Context context, String url, int requestCode, boolean showProgress, String method) {
		// A true flag shows the app's loading string; false passes null, which execute treats as
		// no dialog.
		this(context, url, requestCode, showProgress ? context.getText(R.string.loading) : null, method);
	}

	/** The fifth argument changes nothing. */
	public ServerRequest(Context context, int requestCode, boolean showProgress, String method, boolean unused) {
		this(context, null, requestCode, showProgress, method);
	}

	private ServerRequest(Context context, String url, int requestCode, CharSequence progressText, String method) {
		this.context = context;
		this.url = url;
		this.requestCode = requestCode;
		this.progressText = progressText;
		this.method = method;
	}

	public void setResponseListener(ResponseListener listener) {
		this.listener = listener;
	}

	public void execute(Map<String, ?> params) {
		// Built on the calling thread. With no endpoint given, it is the SettingsStore server URL
		// plus "/GetGeofence" for DeviceZone's first request.
		final String endpoint = (url != null ? url : SettingsStore.getInstance(context).getServerUrl()) + "/" + method;
		final String body = encode(params);
		if (progressText != null) {
			dialog = ProgressDialog.show(context, null, progressText);
		}
		inFlight.incrementAndGet();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String reply = post(endpoint, body);
				// The Handler is bound to the main looper, so dismiss and onResponse run on the UI
				// thread no matter which thread did the I/O.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							if (dialog != null) {
								dialog.dismiss();
							}
							if (listener != null) {
								// method and requestCode are passed back so one listener can serve
								// several requests, as DeviceZone does with codes 0 to 3.
								listener.onResponse(method, requestCode, reply);
							}
						} finally {
							inFlight.decrementAndGet();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Null params give an empty body. Values go through String.valueOf, so a Radius of 150 becomes
	 * Radius=150 and a null value becomes the text null. Pairs follow the map's iteration order.
	 */
	private static String encode(Map<String, ?> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			try {
				for (Map.Entry<String, ?> e : params.entrySet()) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
				}
			} catch (java.io.UnsupportedEncodingException e) {
				// Every Java platform supports UTF-8, so this line is not expected to run.
				throw new IllegalStateException(e);
			}
		}
		return sb.toString();
	}

	private static String post(String endpoint, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
			// 15 s to connect and 30 s to read; if either runs out, the exception path returns an
			// empty reply.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Any status other than 200 is reported as an empty reply, and its body is not read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			in.close();
			// The bytes are collected first and decoded as UTF-8 at the end, so a multibyte
			// character split across two reads stays intact.
			return reply.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
