package com.fw.gps.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileStorage {
	/**
	 * All paths are relative to the app's internal files directory. This base already ends in "/",
	 * so paths must not start with one.
	 */
	private String basePath = Application.getInstance().getContext().getFilesDir()
			.getAbsolutePath()
			+ "/";

	/**
	 * Create Dir
	 * 
	 * @param path
	 *            e.g images/photo/
	 * */
	public File createDir(String path) {
		File file = new File(basePath + path);
		// mkdir creates only the last directory level, so "images/photo/" needs "images" to exist
		// already.
		file.mkdir();
		return file;
	}

	/**
	 * Create File
	 * 
	 * @param path
	 *            e.g images/photo/1.png
	 * */
	public File createFile(String path) throws IOException {
		File file = new File(basePath + path);
		// An existing file is left in place, and the FileOutputStream in writeStream truncates it.
		file.createNewFile();
		return file;
	}

	/**
	 * If File exists
	 * 
	 * @param path
	 *            e.g images/photo/1.png
	 * */
	public boolean exists(String path) {
		File file = new File(basePath + path);
		return file.exists();
	}

	/**
	 * Write Stream
	 * 
	 * @param path
	 *            e.g images/photo/ 1.png
	 * */
	public File writeStream(String path, String filename,
			InputStream inputStream) {
		OutputStream outputStream = null;
		File file = null;
		try {
			createDir(path);
			file = createFile(path + filename);
			outputStream = new FileOutputStream(file);
			byte buffer[] = new byte[4 * 1024];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// A partial file is dropped, so that the next download starts again.
			if (file != null) {
				file.delete();
				file = null;
			}
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
