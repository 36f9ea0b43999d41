/*
 * Lets the user pick the visible area of an image for a custom pop. The image is loaded from the
 * URI stored in the incoming CustomPop on a background thread, then shown in a pan-and-zoom view
 * driven by PhotoViewAttacher. On save, the on-screen area is mapped back to bitmap pixels and
 * cropped natively. The crop is written as a JPEG with two downsampled thumbnails, then added to
 * the app's pops and opened in the player. A hint overlay appears until the user dismisses it
 * once, which is recorded in a pref.
 */
package com.melvinor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.melvinor.PopsApp;
import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.Pref;
import com.melvinor.common.data.CustomPop;
import com.melvinor.ui.android.BaseActivity;
import com.melvinor.ui.android.PopPlayerActivity;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.utils.FileUtils;
import com.melvinor.utils.LoadUriPhotoThread;

import uk.co.senab.photoview.PhotoViewAttacher;

public class CustomImagePopCreator extends BaseActivity {
	public static final String EXTRA_POP = "pop";
	private CustomPop mCustomPop;
	private ImageView mImage;
	private PhotoViewAttacher mAttacher;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_image_pop_creator);
		
		// The extra must be present: loadImage parses its file name as a URI straight away.
		mCustomPop = getIntent().getParcelableExtra(EXTRA_POP);
		loadImage();
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (mAttacher != null) {
    		// The attacher is released first, and then the bitmap is recycled to free its pixels.
    		// The view is cleared so it never draws a recycled bitmap.
    		mAttacher.cleanup();
    		mAttacher = null;
    	}
    	if (mImage != null) {
    		BitmapDrawable bd = (BitmapDrawable)mImage.getDrawable();
    		if (bd != null && bd.getBitmap() != null) {
    			bd.getBitmap().recycle();
    			mImage.setImageBitmap(null);
    		}
    	}
    }
    
    @Override
    public void onBackPressed() {
    	View overlay = findViewById(R.id.overlay);
    	// While the hint overlay is showing, Back only dismisses it, which also marks it as seen,
    	// instead of leaving the screen.
    	if (overlay.getVisibility() == View.VISIBLE) {
    		hideHintOverlay();
    	} else {
    		super.onBackPressed();
    	}
    }
	
	private boolean showHintOverlay() {
		if (!Pref.getPrefBoolean("image_cropper_hint_seen")) {
			View overlay = findViewById(R.id.overlay);
			// swallow clicks so they don't reach the image below
			overlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			overlay.setVisibility(View.VISIBLE);
			((TextView)overlay.findViewById(R.id.make_your_own_pops)).setTypeface(FontUtils.getFont(this, FontUtils.Font.BLACK_ITALIC));
			((TextView)overlay.findViewById(R.id.pinch_to_zoom)).setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));
			((TextView)overlay.findViewById(R.id.drag_to_set_image_area)).setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));
			TextView gotIt = (TextView)overlay.findViewById(R.id.got_it);
			gotIt.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
			gotIt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideHintOverlay();
				}
			});
			return true;
		}
		return false;
	}
	
	private void hideHintOverlay() {
		// The pref is set on either way out, the "got it" button or Back, so the overlay is not
		// shown again.
		Pref.setPrefBoolean("image_cropper_hint_seen", true);
		findViewById(R.id.overlay).setVisibility(View.GONE);
	}
	
	private void loadImage() {
		Uri uri = Uri.parse(mCustomPop.getFileName());
		Logger.l("uri: " + uri.toString());
		mImage = (ImageView)findViewById(R.id.image);
		setImageBitmap(uri);
	}
	
	private void setImageBitmap(Uri uri) {
		// The decode runs off the UI thread. The callback moves to the UI thread with
		// runOnUiThread because onImageLoadDone works on views.
		LoadUriPhotoThread thread = new LoadUriPhotoThread(getApplicationContext(), uri);
		thread.setListener(new LoadUriPhotoThread.OnLoadUriPhotoDoneListener() {
			@Override
			public void onLoadUriPhotoDone(final Bitmap bm, Uri uri) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onImageLoadDone(bm);
					}
				});
			}
		});
		thread.start();
	}
	
	

	private void showNotSupportedFormatAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.format_not_supported);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}
	
	private void onImageLoadDone(Bitmap bm) {
		// Only ARGB_8888 bitmaps go on to cropping. Any other config shows an alert whose OK
		// button closes the activity.
		if (bm.getConfig() != Bitmap.Config.ARGB_8888) {
			showNotSupportedFormatAlert();
			return;
		}
		mImage.setImageBitmap(bm);
		TextView savePop = (TextView)findViewById(R.id.save_pop);
		savePop.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		savePop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});
		
		showHintOverlay();
		mAttacher = new PhotoViewAttacher(mImage);
		mAttacher.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
			@Override
			public void onMatrixChanged(RectF rect) {
				Logger.l("onMatrixChanged: " + mAttacher.getScale() + ", " + rect.height());
			}
		});
		mAttacher.setOnMatrixChangeDoneListener(new PhotoViewAttacher.OnMatrixChangeDoneListener() {
			
			@Override
			public void onMatrixChangeDone() {
			    
			}
		});
		// Start zoom is the larger height over the smaller one, so it is never below 1. For
		// example, a view 1000 high showing an image 500 high gives 2, and an image 1500 high
		// gives 1.5.
		float imageHeight = mAttacher.getDisplayRect().height();
		float viewHeight = mImage.getHeight();
		Logger.l("viewHeight: " + viewHeight);
		Logger.l("imageHeight: " + imageHeight);
		float scale = imageHeight / viewHeight;
		if (viewHeight > imageHeight) {
			scale = viewHeight / imageHeight;
		}
		Logger.l("scale:" + scale);
		// Zooms about the centre of the view.
		mAttacher.zoomTo(scale, mImage.getWidth() / 2, mImage.getHeight() / 2);
		mAttacher.setScale(scale, scale * 1.5f, scale * 3);
		
		// The black cover hides the re-zoom for 500 ms. Only after that delay does the save button
		// become visible, even though its listener is already set.
		findViewById(R.id.black_overlay).setVisibility(View.VISIBLE);
		
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.black_overlay).setVisibility(View.GONE);
				findViewById(R.id.loading).setVisibility(View.GONE);
				findViewById(R.id.save_pop).setVisibility(View.VISIBLE);
			}
		}, 500);
	}
	
	private void onSave() {
		// Nothing is saved until a loaded image and its attacher exist.
		if (mImage == null || mAttacher == null) {
			return;
		}
		BitmapDrawable bd = (BitmapDrawable)mImage.getDrawable();
		if (bd == null || bd.getBitmap() == null) {
			return;
		}
		
		Bitmap bm = bd.getBitmap();
		if (bm == null) {
			return;
		}
		RectF rect = getCropRect(bm);
		JniBitmapHolder bitmapHolder = new JniBitmapHolder(bm);
		// The float crop rectangle is cut to whole pixels by truncation before the native crop.
		bitmapHolder.cropBitmap((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
		Bitmap cropped = bitmapHolder.getBitmapAndFree();
		if (cropped == null) {
			return;
		}
		String fileName = "custompop-gallery-" + System.currentTimeMillis() + ".jpg";
		// The name FileUtils.save returns replaces the built "custompop-gallery-<millis>.jpg" name
		// and is what the pop stores.
		fileName = FileUtils.save(getApplicationContext(), cropped, fileName);
		cropped.recycle();
		mCustomPop.setFileName(fileName);
		// Thumbnails are made before the pop is added, so the stored pop already carries all three
		// file names.
		createThumbnails(mCustomPop);
		PopsApp app = (PopsApp)getApplication();
        app.addToMyPops(mCustomPop);
		
		Intent intent = new Intent(this, PopPlayerActivity.class);
        intent.putExtra("pop", mCustomPop);
        intent.putExtra("new_custom_pop", true);
        startActivity(intent);
        finish();
        // Zero animations make the switch to the player appear instant.
        overridePendingTransition(0, 0);
	}
	
	private void createThumbnails(CustomPop pop) {
		String fileName = pop.getFileName();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inSampleSize 2 halves each side and 4 quarters it, so an 800×600 save gives 400×300 and
		// 200×150 thumbnails.
		opts.inSampleSize = 2;
		Bitmap largeThumb = BitmapFactory.decodeFile(fileName, opts);
		// Thumbnail names replace ".jpg", so x.jpg becomes x_large_thumb.jpg; the saved name must
		// contain ".jpg" for them to differ.
		String largeThumbFileName = FileUtils.save(this, largeThumb, fileName.replace(".jpg", "_large_thumb.jpg"));
		largeThumb.recycle();
		pop.setLargeImage(largeThumbFileName);
		
		opts.inSampleSize = 4;
		Bitmap smallThumb = BitmapFactory.decodeFile(fileName, opts);
		String smallThumbFileName = FileUtils.save(this, smallThumb, fileName.replace(".jpg", "_small_thumb.jpg"));
		smallThumb.recycle();
		pop.setSmallImage(smallThumbFileName);
	}
	
	// maps the visible view area back to bitmap coordinates
	private RectF getCropRect(Bitmap bm) {
		RectF rect = mAttacher.getDisplayRect();
		float viewScale = mAttacher.getScale();
		float scale;
		// scale is screen pixels per bitmap pixel. It uses the width when the bitmap is relatively
		// wider than the view, otherwise the height.
		float imageRatio = (float)bm.getWidth() / (float)bm.getHeight();
		float viewRatio = (float)mImage.getWidth() / (float)mImage.getHeight();
		if (imageRatio > viewRatio) {
			// For example, a bitmap 2000 wide in a view 1000 wide at viewScale 2 gives 1 / (2000 /
			// 1000 / 2) = 1.
			scale = 1f / ((float)bm.getWidth() / (float)mImage.getWidth() / viewScale);
		} else {
			scale = 1f / ((float)bm.getHeight() / (float)mImage.getHeight() / viewScale);
		}
		
		// A display rect shifted left by 300 screen pixels gives a crop left of 300 / scale. With
		// scale 1 and a view 1000 wide, right is 1300.
		rect.left = - rect.left / scale;
		rect.top = - rect.top / scale;
		rect.right = rect.left + mImage.getWidth() / scale;
		rect.bottom = rect.top + mImage.getHeight() / scale;
		// Clamping keeps the crop inside the bitmap when the image does not fill the view.
		if (rect.left < 0) {
			rect.left = 0;
		}
		if (rect.top < 0) {
			rect.top = 0;
		}
		if (rect.right > bm.getWidth()) {
			rect.right = bm.getWidth() - 1;
		}
		if (rect.bottom > bm.getHeight()) {
			rect.bottom = bm.getHeight() - 1;
		}
		return rect;
	}
}
