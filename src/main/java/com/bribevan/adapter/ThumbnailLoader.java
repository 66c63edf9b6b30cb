package com.bribevan.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.bribevan.activity.MailVideoActivity;

/**
 * Loads small thumbnails of device images and videos off the UI thread for the album, photo and
 * video pickers, and keeps the recent ones in memory. A recycled row only takes the bitmap of the
 * path it still shows (the path is kept as the ImageView's tag).
 */
final class ThumbnailLoader {
	private static final int SIZE = 160;
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, 16 * 1024 * 1024)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	private ThumbnailLoader() {
	}

	static void load(final ImageView view, final String path, final boolean video, int placeholder) {
		view.setTag(path);
		Bitmap cached = path == null ? null : CACHE.get(path);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageResource(placeholder);
		if (path == null) {
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return video ? MailVideoActivity.getVideoThumbnail(path, SIZE, SIZE, MediaStore.Video.Thumbnails.MINI_KIND)
						: decodeImage(path);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) {
					return;
				}
				CACHE.put(path, bitmap);
				if (path.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static Bitmap decodeImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= SIZE && options.outHeight / (sample * 2) >= SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
