package com.nornezo.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/*
 * 加载远程图片
 */
public class RemoteImageHelper {

	/**
	 * Tied to the main looper, so posted work runs on the UI thread whatever thread made the
	 * helper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Fetches the image at url on a thread of its own and sets it on imageView on the main thread.
	 * The view keeps what it shows when the image can't be had.
	 */
	public void loadImage(final ImageView imageView, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try {
					InputStream in = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
				} catch (IOException e) {
					Log.w("RemoteImageHelper", url, e);
					return;
				}
				// Data that decodes to no image leaves the view unchanged.
				if (bitmap == null) {
					return;
				}
				// Views may only be touched on the main thread, hence the post.
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}
}
