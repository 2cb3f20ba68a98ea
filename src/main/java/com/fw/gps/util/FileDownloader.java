/*
 * Downloads a URL into the app's files directory through FileStorage. It skips the network when
 * the target file already exists and reports the outcome as 0, -1 or -2.
 */
package com.fw.gps.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class FileDownloader {
	/**
	 * Overwritten by every openStream call and shared by all callers, so it holds only the latest
	 * URL.
	 */
	private static URL currentUrl;

	/**
	 * @param urlStr
	 *            下载URL
	 * @param path
	 *            文件保存相对路径
	 * @param filename
	 *            文件保存名
	 * @return 0.下载成功，-1.下载失败，-2.文件已存在
	 */
	public static int downloadFile(String urlStr, String path, String filename) {
		try {
			int result = 0;
			FileStorage fileStorage = new FileStorage();
			// The existence check runs before any connection is opened, so a stored file costs no
			// network access.
			if (fileStorage.exists(path + filename)) {
				return -2;
			}
			InputStream inputStream = openStream(urlStr);
			File file = fileStorage.writeStream(path, filename, inputStream);
			if (file == null) {
				inputStream.close();
				return -1;
			}
			inputStream.close();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

	}

	/**
	 * The caller owns the returned stream and must close it. Connection failures surface as
	 * IOException.
	 */
	public static InputStream openStream(String urlStr) throws IOException {
		currentUrl = new URL(urlStr);
		HttpURLConnection urlConnection = (HttpURLConnection) currentUrl
				.openConnection();
		return urlConnection.getInputStream();
	}

}
