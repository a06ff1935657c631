/*
 * Downloads one URL into a local file on a background thread and reports progress and the outcome
 * to a callback on the main looper. load() starts the thread and download() streams the body into
 * a ".tmp" file beside the target, then renames it into place. Each change in whole percent is
 * posted through postPercent. fileLoaded receives true only when the rename succeeded. The user
 * data slot lets a caller tag a loader so it can recognise it inside the shared callback.
 */
package com.evsara.snsutils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncFileLoader {

	public interface FileLoaderCallback {
		public void fileLoaded(AsyncFileLoader loader, boolean isSucceed);
		public void fileLoadingPercent(AsyncFileLoader loader, int percent);
	}

	private String url;
	private String localFile;
	private FileLoaderCallback callback;
	private Object userData = null;
	/**
	 * Bound to the main looper when the loader is built, so both callbacks run on the UI thread
	 * whichever thread created the loader.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncFileLoader(String url, String localFile, FileLoaderCallback callback) {
		this.url = url;
		this.localFile = localFile;
		this.callback = callback;
	}

	public void setUserData(Object data) {
		userData = data;
	}

	public Object getUserData() {
		return userData;
	}

	// downloads on a background thread; the callback is called on the main looper
	public void load() {
		new Thread(new Runnable() {
			public void run() {
				final boolean ok = download();
				handler.post(new Runnable() {
					public void run() {
						callback.fileLoaded(AsyncFileLoader.this, ok);
					}
				});
			}
		}).start();
	}

	// loads into a temporary file beside the target, then renames it into place
	private boolean download() {
		File target = new File(localFile);
		File tmp = new File(localFile + ".tmp");
		File parent = target.getParentFile();
		if (parent != null)
			parent.mkdirs();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			int total = conn.getContentLength();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				long done = 0;
				// Starts at -1 so the first computed percent, even 0, is posted; after that a
				// percent is posted only when it changes.
				int last = -1;
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					// An unknown content length (-1) skips progress reports, but the download
					// still runs to the end.
					if (total > 0) {
						// done is a long, so done * 100 cannot overflow for large files; for
						// example, 8192 of 100000 bytes gives 8.
						int percent = (int) (done * 100 / total);
						if (percent != last) {
							last = percent;
							postPercent(percent);
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (tmp.renameTo(target))
				return true;
		} catch (IOException e) {
			// reported as a failed load
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		// Reached on any IO failure or a failed rename; the partial temporary file is removed and
		// the target file is not touched.
		tmp.delete();
		return false;
	}

	private void postPercent(final int percent) {
		handler.post(new Runnable() {
			public void run() {
				callback.fileLoadingPercent(AsyncFileLoader.this, percent);
			}
		});
	}
}
