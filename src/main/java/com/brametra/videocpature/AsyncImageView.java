/*
 * Loads a picture for an ImageView on a shared pool of three threads and shows it on the main
 * thread. setImagePath records the path, clears the current picture and queues load. The result of
 * load is posted back through mainHandler and shown only if the path has not changed since. show
 * wraps each bitmap in a RecyclingBitmapDrawable, turns its displayed flag on and the replaced
 * drawable's flag off. data mirrors whatever bitmap is shown, so getData and the early return in
 * setImagePath can both read it.
 */
package com.brametra.videocpature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brametra.videocpature.drawable.RecyclingBitmapDrawable;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * An ImageView that loads its picture off the main thread: a URL is downloaded, a local video path
 * gives a frame of that video. Only the result for the latest path is shown, so a view recycled in
 * a list never shows an older row's picture.
 */
public class AsyncImageView extends ImageView {

	/**
	 * Shared by every view, so a long list does not start a thread per row.
	 */
	private static final Executor LOADER = Executors.newFixedThreadPool(3);

	/**
	 * Loader threads post their results here, so show, path and data are only touched on the main
	 * thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The latest path asked for. Read and written on the main thread only.
	 */
	private String path;

	/**
	 * Set only by show, so it is null from the moment a new path is set until that path's result
	 * arrives.
	 */
	private Bitmap data;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts loading the picture for path and clears the old one. The same path while its picture
	 * is shown does nothing; a null path only clears.
	 */
	public void setImagePath(final String path) {
		// A repeated path whose load is still running or has failed has data still null, so it is
		// loaded again.
		if (path != null && path.equals(this.path) && data != null) {
			return;
		}
		this.path = path;
		show(null);
		if (path == null) {
			return;
		}
		LOADER.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(path);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A newer path was set while this one loaded: its result is dropped.
						if (path.equals(AsyncImageView.this.path)) {
							show(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * The bitmap shown, or null while loading or when loading failed.
	 */
	public Bitmap getData() {
		return data;
	}

	/**
	 * Runs on a loader thread. Returns null when the picture cannot be had.
	 */
	private static Bitmap load(String path) {
		// Any path starting with "http", https included, is downloaded; everything else is read as
		// a local file by MediaMetadataRetriever.
		if (path.startsWith("http")) {
			InputStream in = null;
			try {
				in = new URL(path).openStream();
				return BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ignored) {
					}
				}
			}
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			return retriever.getFrameAtTime();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Shows bitmap, or nothing for null. The new drawable is marked displayed and the one it
	 * replaces no longer displayed.
	 */
	private void show(Bitmap bitmap) {
		Drawable old = getDrawable();
		RecyclingBitmapDrawable drawable = null;
		if (bitmap != null) {
			drawable = new RecyclingBitmapDrawable(getResources(), bitmap);
			drawable.setDisplayed(true);
		}
		data = bitmap;
		setImageDrawable(drawable);
		if (old instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) old).setDisplayed(false);
		}
	}
}
