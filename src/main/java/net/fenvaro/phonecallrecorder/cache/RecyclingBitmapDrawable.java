package net.fenvaro.phonecallrecorder.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable whose bitmap is recycled once the ImageCache that held it lets it go.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	private boolean mCached;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	/**
	 * Called by ImageCache when the drawable enters or leaves the cache.
	 */
	public synchronized void setIsCached(boolean isCached) {
		boolean wasCached = mCached;
		mCached = isCached;
		Bitmap bitmap = getBitmap();
		if (wasCached && !isCached && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
