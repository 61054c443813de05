/*
 * Fetches a URL with one shared OkHttp client and streams the body into a file inside dir, named
 * after the URL's last path segment. The transfer runs on OkHttp's callback thread. Every listener
 * call is posted to the main looper, so progress, success and failure reach the listener there in
 * the order they were posted.
 */
package com.galvolix.sdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a file into a folder under the URL's own file name. The listener is called on the main
 * thread.
 */
public class DownloadUtils {

	private static final long TIME_OUT = 30;
	/**
	 * Created lazily by the synchronized getInstance, so every caller shares one client and its
	 * connection pool.
	 */
	private static DownloadUtils mInstance;
	private final OkHttpClient mHttpClient;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private DownloadUtils() {
		// Only the read timeout is set, to 30 seconds; connect and write keep OkHttp's defaults.
		mHttpClient = new OkHttpClient.Builder().readTimeout(TIME_OUT, TimeUnit.SECONDS).build();
	}

	public static synchronized DownloadUtils getInstance() {
		if (mInstance == null) {
			mInstance = new DownloadUtils();
		}
		return mInstance;
	}

	public void download(String url, final String dir, final OnDownloadListener listener) {
		final Request request;
		try {
			// A malformed or non-http(s) URL makes the builder throw IllegalArgumentException.
			// That is reported to the listener as a failure instead of reaching the caller.
			request = new Request.Builder().url(url).get().build();
		} catch (IllegalArgumentException e) {
			failed(listener);
			return;
		}
		mHttpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				failed(listener);
			}

			@Override
			public void onResponse(Call call, Response response) {
				ResponseBody body = response.body();
				// On a non-2xx code or a missing body, the response is closed to release the
				// connection before the failure is reported.
				if (!response.isSuccessful() || body == null) {
					response.close();
					failed(listener);
					return;
				}
				List<String> segments = request.url().pathSegments();
				File file = new File(dir, segments.get(segments.size() - 1));
				// contentLength is -1 when the server sends no length, and progress then stays 0
				// throughout.
				long total = body.contentLength();
				long sum = 0;
				int lastProgress = -1;
				byte[] buf = new byte[8192];
				try {
					file.getParentFile().mkdirs();
					InputStream is = body.byteStream();
					OutputStream os = new FileOutputStream(file);
					try {
						int len;
						while ((len = is.read(buf)) != -1) {
							os.write(buf, 0, len);
							sum += len;
							// Percent done. For example, 4096 of 16384 bytes gives 409600 / 16384
							// = 25; multiplying before dividing keeps the integer result exact.
							int progress = total > 0 ? (int) (sum * 100 / total) : 0;
							// A post happens only when the percentage changes, so the listener
							// gets one call per new value, not one per 8 KB read.
							if (progress != lastProgress) {
								lastProgress = progress;
								progress(listener, progress);
							}
						}
					} finally {
						// The finally closes the file and the response even when a read or write
						// throws.
						os.close();
						response.close();
					}
				} catch (IOException e) {
					// Deletes the half-written file before reporting the failure.
					file.delete();
					failed(listener);
					return;
				}
				final String path = file.getAbsolutePath();
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDownloadSuccess(path);
					}
				});
			}
		});
	}

	private void progress(final OnDownloadListener listener, final int progress) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDownloading(progress);
			}
		});
	}

	private void failed(final OnDownloadListener listener) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onDownloadFailed();
			}
		});
	}

	public interface OnDownloadListener {
		void onDownloadSuccess(String path);

		void onDownloading(int progress);

		void onDownloadFailed();
	}
}
