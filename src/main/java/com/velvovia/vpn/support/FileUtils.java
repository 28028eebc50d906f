/*
 * Reads and writes whole files as bytes, text or a serialized object, and holds the APK cache
 * directory path. The directory is resolved once when the class loads. It is the app's external
 * cache dir, or the external storage root if that lookup throws, with "/vpnmaster/apk/" appended.
 */
package com.velvovia.vpn.support;

import android.os.Environment;

import com.velvovia.vpn.app.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class FileUtils {

	public static String cacheDir = "";

	static {
		initCacheDir();
	}

	private static void initCacheDir() {
		try {
			cacheDir = AppContext.getInstance().getExternalCacheDir().getAbsolutePath();
		} catch (Exception e) {
			cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		cacheDir += "/vpnmaster/apk/";
	}

	public static void writeText(String path, String text, String charset) throws IOException {
		// A null or empty charset name falls back to the platform default charset.
		if (charset != null && charset.length() > 0)
			writeBytes(path, text.getBytes(charset));
		else
			writeBytes(path, text.getBytes(Charset.defaultCharset().toString()));
	}

	public static String readText(String path, String charset) throws IOException {
		if (charset != null && charset.length() > 0)
			return new String(readBytes(path), charset);
		else
			return new String(readBytes(path), Charset.defaultCharset().toString());
	}

	public static byte[] readBytes(String path) throws IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(path));
			FileChannel fc = fis.getChannel();
	        // The whole file is mapped read-only and copied into a heap array, so its size must
	        // fit in an int.
	        MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
	        byte[] data = new byte[(int) fc.size()];
	        bb.get(data);
	        return data;
		} finally {
			if (fis != null)
				fis.close();
		}
	}

	public static void writeBytes(String path, byte[] data) throws IOException {
		// Null or empty data writes nothing: no file is created and an existing one is left
		// unchanged.
		if (data == null || data.length == 0)
			return;

		FileOutputStream fos = null;

		try {
			File file = new File(path);
			// Missing parent directories are created first so the output stream can open.
			file.getParentFile().mkdirs();

			fos = new FileOutputStream(path);

			fos.write(data);
		} finally {
			if (fos != null)
				fos.close();
		}
	}

	/**
	 * Serializes object to path; a failure is printed, not thrown.
	 */
	public static void writeObject(String path, Object object) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
			out.writeObject(object);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
