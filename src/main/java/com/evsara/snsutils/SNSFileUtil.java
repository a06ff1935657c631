/*
 * Reads and writes whole texts as UTF-8 through streams and files.
 */
package com.evsara.snsutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SNSFileUtil {

	// reads the whole stream as UTF-8 text and closes it
	public static String readTextFromInputStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			return buf.toString("UTF-8");
		} finally {
			// Closed even after a read error, so callers hand over the stream and must not reuse
			// it.
			in.close();
		}
	}

	public static void writeTextToOutputStream(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
		// Does not close the stream; the caller keeps ownership.
		out.flush();
	}

	public static boolean writeTextToFile(String path, String text) {
		File file = new File(path);
		File parent = file.getParentFile();
		// Missing parent folders are created first, and any IO failure is reported as false rather
		// than thrown.
		if (parent != null)
			parent.mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				writeTextToOutputStream(out, text);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
