/*
 * An ImageView that decodes image files downsampled to a fraction of the screen, and that draws
 * its content turned 90 degrees around its center whenever isRotated reports true. When the
 * drawable is not a plain BitmapDrawable, the bitmap is read by reflection from the image field of
 * Picasso's PicassoDrawable, and that field lookup is cached. A static EXIF helper converts a
 * file's orientation tag into degrees.
 */
package com.melvinor.ui.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melvinor.common.Logger;
import com.melvinor.ui.utils.ViewUtils;

import java.lang.reflect.Field;

public class ImagePopView extends ImageView {
	
	private int mFileOrientation;
	
	private Field mPicassoImageField;
	
	public ImagePopView(Context context) {
		super(context);
	}
	
	public ImagePopView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * A first pass reads only the bounds. The image's short side is compared with the target width
	 * and its long side with the target height, and the larger integer ratio becomes inSampleSize.
	 * Example: a 1080x1920 screen with maxSize 0.5 gives 540x960, and a 4000x3000 file gives
	 * 3000/540=5 and 4000/960=4, so the sample size is 5. Ratios of 0 or 1 keep the full-size
	 * decode. The bitmap is set on the view only when decoding succeeds; otherwise null is
	 * returned.
	 */
	public static Bitmap setPopImage(ImagePopView image, String filename, float maxSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true; 
		BitmapFactory.decodeFile(filename, opts);
		Point screen = ViewUtils.getScreenSize(image.getContext());
		int w = (int)(screen.x * maxSize);
		int h = (int)(screen.y * maxSize);
		int imgShortSide = Math.min(opts.outWidth, opts.outHeight);
		int imgLongSide = Math.max(opts.outWidth, opts.outHeight);
		int wRatio = imgShortSide / w;
		int hRatio = imgLongSide / h;
		int max = Math.max(wRatio, hRatio);
		// Fresh options make the second decode produce pixels rather than bounds only.
		opts = new BitmapFactory.Options();
		if (max > 1) {
			opts.inSampleSize = max;
		}
		Bitmap retVal = BitmapFactory.decodeFile(filename, opts);
		if (retVal != null) {
			image.setImageBitmap(retVal);
		}
		return retVal;
	}
	
	public void setFileOrientation(int ori) {
		mFileOrientation = ori;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		boolean rotate = false;
		Drawable drawable = getDrawable();
		if (drawable != null) {
			BitmapDrawable bd = null;
			if (drawable instanceof BitmapDrawable) {
				bd = (BitmapDrawable) getDrawable();
			} else {
				// Once the reflective lookup succeeds it is reused; a failed lookup is logged and
				// tried again on the next draw.
				if (mPicassoImageField == null) {
					try {
						mPicassoImageField = Class.forName("com.squareup.picasso.PicassoDrawable").getDeclaredField("image");
						mPicassoImageField.setAccessible(true);
					} catch (Exception e) {
						Logger.l(e);
					}
				}
				if (mPicassoImageField != null) {
					try {
						// Any failure in this read leaves bd null.
						bd = (BitmapDrawable)mPicassoImageField.get(drawable);
					} catch (Exception e) {}
				}
			}
			rotate = isRotated(bd);
		}
		if (rotate) {
			// Saving before rotating lets restore undo the turn after the image is drawn, so later
			// drawing uses the normal canvas.
			canvas.save();
			canvas.rotate(90, getWidth() / 2, getHeight() / 2);
		}
		super.onDraw(canvas);
		if (rotate) {
			canvas.restore();
		}
	}
	
	private boolean isRotated(BitmapDrawable bitmapDrawable) {
		return false;
	}
	
	/**
	 * Returns 180, 90 or 270 for the matching EXIF tags; any other tag, a missing tag or a read
	 * error gives 0.
	 */
	private static int getCameraPhotoOrientation(String imagePath){
        int rotate = 0;
        try {
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                switch (orientation){
                        case ExifInterface.ORIENTATION_ROTATE_180:
                                rotate = 180;
                                break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                                rotate = 90;
                                break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                                rotate = 270;
                                break;
                    }
            }	catch (Exception e) {}
            return rotate;
    }
}
