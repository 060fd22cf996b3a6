package net.fenvaro.phonecallrecorder.cache;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

/**
 * Memory cache of contact photos, keyed by contact id (or by the resource id of the default
 * picture). One cache lives in a retained fragment of the activity, so it outlasts the sections
 * and configuration changes.
 */
public class ImageCache {

	private static final String TAG = "ImageCache";

	private final LruCache<Long, BitmapDrawable> mMemoryCache;

	/**
	 * Sizes of the cache; by default an eighth of the memory the VM may use, in kilobytes.
	 */
	public static class ImageCacheParams {
		public int memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
	}

	private ImageCache(ImageCacheParams params) {
		mMemoryCache = new LruCache<Long, BitmapDrawable>(params.memCacheSize) {
			@Override
			protected void entryRemoved(boolean evicted, Long key, BitmapDrawable oldValue,
					BitmapDrawable newValue) {
				if (oldValue instanceof RecyclingBitmapDrawable) {
					((RecyclingBitmapDrawable) oldValue).setIsCached(false);
				}
			}

			@Override
			protected int sizeOf(Long key, BitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/**
	 * The cache kept by the activity's retained fragment, made on the first call.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
		}
		if (retainFragment.mImageCache == null) {
			retainFragment.mImageCache = new ImageCache(params);
		}
		return retainFragment.mImageCache;
	}

	public void addBitmapToCache(long key, BitmapDrawable drawable) {
		if (drawable == null) {
			return;
		}
		if (drawable instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) drawable).setIsCached(true);
		}
		mMemoryCache.put(key, drawable);
	}

	public BitmapDrawable getBitmapFromMemCache(long key) {
		return mMemoryCache.get(key);
	}

	/**
	 * Keeps the cache across the activity's recreation.
	 */
	public static class RetainFragment extends Fragment {
		private ImageCache mImageCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}
}
