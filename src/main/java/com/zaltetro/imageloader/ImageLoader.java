/*
 * Keeps one loader per application context that shows remote pictures in ImageViews, caching each
 * URL as a file named by its URL-encoded form. displayImage decodes a cached file on the calling
 * thread, or downloads on a new thread and posts the decode back to the main looper. The view's
 * tag holds the URL it currently wants, so a late download for an earlier URL is dropped.
 */
package com.zaltetro.imageloader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.zaltetro.lib.utils.KFLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Shows pictures from URLs, each downloaded once into the loader's cache folder.
 */
public class ImageLoader {
	private static ImageLoader instance;

	private Context context;
	private File cacheDir;
	private Handler handler = new Handler(Looper.getMainLooper());

	private ImageLoader(Context context) {
		this.context = context;
		this.cacheDir = new File(context.getCacheDir(), "zaltetro_images");
	}

	public static synchronized ImageLoader getInstance(Context context) {
		// A different application context replaces the loader, so the cache folder always belongs
		// to the current one.
		if (instance == null || instance.context != context.getApplicationContext())
			instance = new ImageLoader(context.getApplicationContext());
		return instance;
	}

	public File getCachedFile(String url) {
		try {
			// Encoding turns the whole URL into one flat file name, since ':' and '/' become %3A
			// and %2F; UTF-8 is always available, so the wrapped exception is not expected.
			return new File(cacheDir, URLEncoder.encode(url, "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Shows the cached file at once, else downloads it on a background thread first; refresh
	 * downloads it again even when cached. The view shows the last URL it was given.
	 */
	public void displayImage(final String url, final ImageView imageView, boolean refresh) {
		// The tag is set before any early return, so an empty or cached URL also cancels what a
		// running download for this view would show.
		imageView.setTag(url);
		imageView.setImageDrawable(null);
		if (url == null || url.trim().length() == 0)
			return;

		final File file = getCachedFile(url);
		if (!refresh && file.exists()) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			return;
		}

		new Thread() {
			@Override
			public void run() {
				try {
					download(url, file);
				} catch (Exception e) {
					KFLog.d("image download failed: " + url + " " + e);
					return;
				}
				// Decoding happens on the main thread once the file is complete; nothing is posted
				// when the download failed.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageView.getTag()))
							imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
					}
				});
			}
		}.start();
	}

	private void download(String url, File file) throws Exception {
		cacheDir.mkdirs();
		// Writing to a .tmp file and renaming it at the end keeps a half-written download from
		// passing the exists() check in displayImage.
		File tmp = new File(cacheDir, file.getName() + ".tmp");
		InputStream in = new URL(url).openStream();
		OutputStream out = new FileOutputStream(tmp);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}
		tmp.renameTo(file);
	}
}
