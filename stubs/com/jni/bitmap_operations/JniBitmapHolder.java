// Stand-in for the JNI bitmap library's JniBitmapHolder: keeps a copy of the bitmap and crops/rotates it with android.graphics.Bitmap.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class JniBitmapHolder {

	private Bitmap mBitmap;

	/** Stores a copy, so the caller may recycle its bitmap at once. */
	public JniBitmapHolder(Bitmap bitmap) {
		mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	/** right and bottom are exclusive. */
	public void cropBitmap(int left, int top, int right, int bottom) {
		Bitmap cropped = Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
		replace(cropped);
	}

	public void rotateBitmapCw90() {
		Matrix m = new Matrix();
		m.postRotate(90);
		replace(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, false));
	}

	public Bitmap getBitmapAndFree() {
		Bitmap bm = mBitmap;
		mBitmap = null;
		return bm;
	}

	private void replace(Bitmap bm) {
		if (bm != mBitmap) {
			mBitmap.recycle();
			mBitmap = bm;
		}
	}
}
