/*
 * Turns a captured or picked photo or video into a CustomPop on a worker thread, then hands it to
 * the image or video pop editor. Each resume schedules startCreatePop half a second later. It
 * reads the media URI and the action code from the launching intent and starts one of four
 * CreateCustomPopThread subclasses. Each of these shows a blocking progress dialog, builds the pop
 * and waits out at least two seconds. The result lives in the shared mCustomPop field, which the
 * create methods write on the worker thread and startPopPlayer reads on the UI thread before
 * finishing this activity. onDestroy cancels whichever thread was started, so a result that
 * arrives afterwards no longer shows an error or posts the next screen.
 */
package com.melvinor.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.melvinor.ImageLoader;
import com.melvinor.app.R;
import com.melvinor.common.CancelableThread;
import com.melvinor.common.Logger;
import com.melvinor.common.data.CustomPop;
import com.melvinor.ui.utils.ViewUtils;
import com.melvinor.utils.PopUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CustomPopCreator extends CustomPopCreatorBase
{
	/**
	 * Intent extra key for the media URI as a string; startCreatePop reads the "video_uri" extra
	 * only when this one is absent.
	 */
	public static final String EXTRA_RESULT_URI = "result_uri";
	
	/**
	 * Thumbnail kinds: SMALL picks the "_small_thumb.jpg" suffix and a 272 pixel target, and any
	 * other value picks the large suffix and a 960 pixel target.
	 */
	private static final int IMAGE_SIZE_SMALL = 0;
	private static final int IMAGE_SIZE_LARGE = 1;
	
	/**
	 * Written by the create methods on the worker thread and read by setThumbImage and
	 * startPopPlayer; null after a failed creation, which is how run picks the error path.
	 */
	private CustomPop mCustomPop;
	/**
	 * Created in onCreate on the main thread, so the delayed start it posts also runs there.
	 */
	private Handler mHandler; 
	
	/**
	 * One field per action, so startCreatePop can see a thread still alive and onDestroy can
	 * cancel it.
	 */
	private CreateCameraPopThread mCreateCameraPopThread;
	private CreateVideoCameraPopThread mCreateVideoCameraPopThread;
	private CreateGalleryImagePopThread mCreateGalleryImagePopThread;
	private CreateVideoGalleryPopThread mCreateVideoGalleryPopThread;
		
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.l("CustomPopCreator onCreate");
		mHandler = new Handler();
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// If the activity pauses within these 500 ms, onPause drops the start and the next resume
		// posts it again.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startCreatePop();
			}
		}, 500);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// A null token removes every pending callback of this handler, here the delayed start.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Logger.l("CustomPopCreator OnDestroy");

		// Cancelling a thread also closes its progress dialog; the fields are cleared afterwards.
		if (null != mCreateCameraPopThread)
		{
			mCreateCameraPopThread.cancel();
			mCreateCameraPopThread = null;
		}
		
		if (null != mCreateVideoCameraPopThread)
		{
			mCreateVideoCameraPopThread.cancel();
			mCreateVideoCameraPopThread = null;
		}
		
		if (null != mCreateGalleryImagePopThread)
		{
			mCreateGalleryImagePopThread.cancel();
			mCreateGalleryImagePopThread = null;
		}
		
		if (null != mCreateVideoGalleryPopThread)
		{
			mCreateVideoGalleryPopThread.cancel();
			mCreateVideoGalleryPopThread = null;
		}
	}
	
	/**
	 * Each resume posts a new start. A creation thread still running from before a pause goes on,
	 * and no second one is started beside it.
	 */
	private void startCreatePop()
	{
		Logger.l("startCreatePop");
		for (Thread thread : new Thread[] { mCreateCameraPopThread, mCreateVideoCameraPopThread, mCreateGalleryImagePopThread, mCreateVideoGalleryPopThread })
		{
			if (null != thread && thread.isAlive())
			{
				return;
			}
		}
		// The result_uri extra wins; uri stays null if neither extra is set.
		Uri uri = null;
		
		String resultUriString = getIntent().getStringExtra(CustomPopCreator.EXTRA_RESULT_URI);
		
		if (null != resultUriString)
		{
			uri = Uri.parse(resultUriString);
		}
		
		if (null == uri)
		{
			String videoUri = getIntent().getStringExtra("video_uri");
			if (null != videoUri)
			{
				uri = Uri.parse(videoUri);
			}
		}
		
		// An action matching none of the four constants falls to default and starts no thread, so
		// no dialog appears.
		final int action = getIntent().getIntExtra("action", -1);
		
		switch (action)
		{
			case ACTION_CAMERA:
				Logger.l("create camera pop");
				// The camera path ignores uri and reads the file from getCameraOutputFile instead.
				resultCamera();
				break;
			case ACTION_VIDEO_CAMERA:
				Logger.l("create video camera pop");
				resultVideoCamera(uri);
				break;
			case ACTION_GALLERY:
				Logger.l("create gallery pop");
				resultImageGallery(uri);
				break;
			case ACTION_VIDEO_GALLERY:
				Logger.l("create video gallery pop");
				resultVideoGallery(uri);
				break;
			default:
				break;
			
		}
	}
	
	private void resultCamera()
	{        
	    // The thread constructor shows a dialog, so it must run on the UI thread, as it does when
	    // reached through mHandler.
	    mCreateCameraPopThread = new CreateCameraPopThread(this);
		mCreateCameraPopThread.start();
	}
	
	private void resultImageGallery(final Uri uri)
	{
		mCreateGalleryImagePopThread = new CreateGalleryImagePopThread(this, uri);
		mCreateGalleryImagePopThread.start();
	}
	
	private void resultVideoCamera(Uri uri)
	{
		mCreateVideoCameraPopThread = new CreateVideoCameraPopThread(this, uri);
		mCreateVideoCameraPopThread.start();
	}
		
	private void resultVideoGallery(Uri uri)
    {
		mCreateVideoGalleryPopThread = new CreateVideoGalleryPopThread(this, uri);
		mCreateVideoGalleryPopThread.start();
	}
	
	private void showCreationError()
	{
		showErrorMessage(R.string.pop_creation_faild, R.string.error_while_creating_your_pop);
	}
	
	/**
	 * Template for one creation run: subclasses supply only create and deleteTempFiles, while this
	 * class owns the dialog, the timing and the success or error outcome.
	 */
	private abstract class CreateCustomPopThread extends CancelableThread
	{
		private ProgressDialog mProgress;
		
		public CreateCustomPopThread(Context context)
		{
			mProgress = new ProgressDialog(context);
			mProgress.setMessage(getString(R.string.saving));
			// Not cancelable, so the user cannot dismiss it mid-save; only cancel or the end of
			// run closes it.
			mProgress.setCancelable(false);
			mProgress.show();
		}
		
		@Override
		public void cancel()
		{
			// After this, run still lets create finish, but it skips the error message, the player
			// launch and its own dialog close, since each checks isCancelled.
			super.cancel();
			mProgress.cancel();
		}
		
		@Override
		public void run()
		{
			long startTime = System.currentTimeMillis();
			// This writes the activity field that startPopPlayer later reads.
			mCustomPop = create();
			// Pads every run to at least two seconds; for example, a create taking 600 ms is
			// followed by a 1400 ms sleep, and one taking 2500 ms by none. An interrupt just ends
			// the sleep early.
			long delta = System.currentTimeMillis() - startTime;
			if (2000 > delta)
			{
				try { Thread.sleep(2000 - delta); }
				catch (InterruptedException e) { }
			}
			
			if (null == mCustomPop)
			{
				// Temp files are removed even after cancel; only the message is suppressed.
				deleteTempFiles();
				if (!isCancelled())
				{
					showCreationError();
				}
			}
			else
			{
				if (!isCancelled())
				{
					// startPopPlayer starts an activity and finishes this one, so it is posted to
					// the UI thread.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							startPopPlayer();
						}
					});
				}
			}
			
			if (!isCancelled())
			{
				// Skipped when cancelled because cancel has already closed the dialog.
				mProgress.cancel();
			}				
		}
		
		/**
		 * Runs on the worker thread; a null result sends run down the cleanup and error path.
		 */
		protected abstract CustomPop create();
		
		protected abstract void deleteTempFiles();
	}
	
	private class CreateCameraPopThread extends CreateCustomPopThread
	{
		public CreateCameraPopThread(Context context)
		{
			super(context);
		}
		
		protected CustomPop create()
		{
			return createCameraPop(getCameraOutputFile());
		}
		
		@Override
		protected void deleteTempFiles()
		{
			deleteCameraOutputFile();
		}
	}

	private class CreateGalleryImagePopThread extends CreateCustomPopThread
	{
		private Uri mUri;
		
		public CreateGalleryImagePopThread(Context context, Uri uri)
		{
			super(context);
			mUri = uri;
		}
		
		protected CustomPop create()
		{
			return createImageFromGallery(mUri);
		}
		
		@Override
		protected void deleteTempFiles()
		{
			// Every subclass here, gallery ones included, cleans up by deleting the camera output
			// file.
			deleteCameraOutputFile();
		}
	}
	
	private class CreateVideoCameraPopThread extends CreateCustomPopThread
	{
		private Uri mUri;
		public CreateVideoCameraPopThread(Context context, Uri uri)
		{
			super(context);
			mUri = uri;
		}
		
		protected CustomPop create()
		{
			// Camera videos share the MediaStore lookup used for gallery videos and differ only in
			// the source tag.
			return createVideoFromGallery(mUri, CustomPop.SOURCE_CAMERA);
		}
		
		@Override
		protected void deleteTempFiles()
		{
			deleteCameraOutputFile();
		}
	}
		
	private class CreateVideoGalleryPopThread extends CreateCustomPopThread
	{
		private Uri mUri;
		public CreateVideoGalleryPopThread(Context context, Uri uri)
		{
			super(context);
			mUri = uri;
		}
		
		protected CustomPop create()
		{
			return createVideoFromGallery(mUri, CustomPop.SOURCE_GALLERY);
		}
		
		@Override
		protected void deleteTempFiles()
		{
			deleteCameraOutputFile();
		}
	}
	
	/**
	 * Writes mCustomPop as well as returning it; the file is checked only after a 500 ms pause,
	 * and a missing file gives null.
	 */
	private CustomPop createCameraPop(final File photoFile)
	{
		mCustomPop = null;
		
		try
		{
			Logger.l("createCameraPop");
			Thread.sleep(500);
			
			if (photoFile.exists())
			{
				mCustomPop = new CustomPop(CustomPop.SOURCE_CAMERA);
				mCustomPop.setFileName(photoFile.getAbsolutePath());
				mCustomPop.setName("custompop_ " + System.currentTimeMillis());
			}
		}
		catch (Exception e)
		{
			Logger.l(e);
			mCustomPop = null;
		}
		
		Logger.l("createCameraPop done. Pop=" + mCustomPop);
		return mCustomPop;
	}
	
	/**
	 * Decodes only the bounds, not the pixels. Only images wider than tall are checked, and then
	 * any EXIF orientation other than normal means true, with a missing tag counted as normal. Any
	 * exception gives false.
	 */
	private boolean requireRotation(final String imageFileName)
	{
		try
		{
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageFileName, opts);
			if (opts.outWidth > opts.outHeight)
			{
				final String orientString = new ExifInterface(imageFileName).getAttribute(ExifInterface.TAG_ORIENTATION);
				final int orientation = orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;
				if (orientation != ExifInterface.ORIENTATION_NORMAL)
				{
					return true;
				}
			}
		}
		catch (Exception e)
		{
			Logger.l(e);
		}
		return false;
	}
	
	
	/**
	 * Overwrites the file in place as a JPEG at quality 100, turned upright by its EXIF tag and
	 * downsampled to about screen size; it does nothing when requireRotation returns false.
	 */
	@SuppressWarnings("UnusedAssignment")
	private void rotate(final String imageFileName)
	{
		if (requireRotation(imageFileName))
		{
			int scale = 1;
			
			try
			{
			    /* Find a power-of-2 sample size so the decoded image
			     * is not much larger than the screen.
			     */
			
			    final Point screenSize = ViewUtils.getScreenSize(getApplicationContext());
			    final BitmapFactory.Options opt = new BitmapFactory.Options();
			    opt.inJustDecodeBounds = true;
		        BitmapFactory.decodeFile(imageFileName, opt);
		        if (opt.outWidth > screenSize.x || opt.outHeight > screenSize.y)
		        {
		        	//use ready parameters to find more convenient powerOf2 scale
					final int w = Math.min(opt.outWidth, opt.outHeight);
					final int h = Math.max(opt.outWidth, opt.outHeight);
					// The short side is matched to screen width and the long side to height. For
					// example, 6000x4000 on a 1080x1920 screen gives 4000/1080 = 3 and 6000/1920 =
					// 3, so scale = nextPowerOf2(3) = 4, while 2000x1500 gives 1 and 1, so scale
					// stays 1.
					final int scaleWidth = w / screenSize.x;
					final int scaleHeight = h / screenSize.y;
		        	int maxScale = Math.max(scaleWidth, scaleHeight);
		        	if (1 < maxScale)
		        	{
			        	scale = nextPowerOf2(maxScale);
		        	}
		        }
		    }
			catch (Exception e)
			{
				// If the bounds or screen size cannot be read, the decode below still runs at
				// scale 1.
				Logger.l(e);
			}
			
			try
			{
				final byte[] buffer = new byte[16384];
					    
				Bitmap bm = null;
			    try
			    {
			    	final BitmapFactory.Options opt = new BitmapFactory.Options();
	    			opt.inSampleSize = scale;
	    			opt.inPurgeable = true;
	    			opt.inTempStorage = buffer;
					bm = BitmapFactory.decodeFile(imageFileName, opt);
			    }
			    catch (Exception e)
			    {
			    	Logger.l(e);
				}
			    
			    if ( null != bm )
				{
			    	try
			    	{
						final String orientString = new ExifInterface(imageFileName).getAttribute(ExifInterface.TAG_ORIENTATION);
						final int orientation = orientString != null ? Integer.parseInt(orientString) :  ExifInterface.ORIENTATION_NORMAL;
						
						// Only the three pure rotations set an angle; any other non-normal
						// orientation, such as a mirrored one, leaves 0, so the bitmap is written
						// back unturned.
						int rotationAngle = 0;
						if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
						if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
						if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
						
						final Matrix matrix = new Matrix();
						// Rotating about the centre through createBitmap swaps width and height
						// for 90 and 270 degrees.
						matrix.setRotate(rotationAngle, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
						final Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
						
						if (null != rotatedBitmap)
						{
							// save the image back to storage.
						    try
							{
						    	// The source file itself is replaced; no copy of the original is
						    	// kept.
						    	final FileOutputStream out = new FileOutputStream(imageFileName);
					            if (null != out)
					            {
					            	rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					            	out.close();
					            }
							}
							catch (Exception e)
							{
								Logger.l(e);
							}
						    
						    rotatedBitmap.recycle();
						}
			    	}
			    	catch (Exception e)
			    	{
			    		Logger.l(e);
			    	}
				    
					// Pixel memory is freed before the next decode can need it.
					bm.recycle();
		    		System.gc();
				}
			}
		    catch (Exception e)
		    {
		    	Logger.l(e);
			}
		}
	}
	
	/**
	 * Doubles from 1 up to the first power of two not below a; for example, 3 gives 4, 4 gives 4,
	 * and any a of 1 or less gives 1.
	 */
	private int nextPowerOf2(int a)
	{
		int b = 1;
		while (b < a)
		{
			b = b << 1;
		}
		return b;
	}
	
	/**
	 * outOptions must carry the photo's bounds in outWidth and outHeight, and mCustomPop must
	 * already be set, because setThumbImage writes the path onto it.
	 */
	private void createCameraPopThumb(File photoFile, CustomPop customPop, BitmapFactory.Options outOptions, int typeThumb)
	{
		try
		{
			BitmapFactory.Options op = setThumbSizeOptions(typeThumb, outOptions.outWidth, outOptions.outHeight);
			Bitmap thumb = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), op);
			if (null != thumb)
			{
				String s = IMAGE_SIZE_SMALL == typeThumb ? "_small_thumb.jpg" : "_large_thumb.jpg";
				// Every ".jpg" in the photo's name takes the suffix; for example, IMG_1.jpg
				// becomes IMG_1_small_thumb.jpg.
				String thumbFileName = photoFile.getName().replace(".jpg", s);
				File thumbFile = createSDFile(thumbFileName);
				// A null file from createSDFile leaves the pop's thumbnail unset, but the bitmap
				// is still recycled.
				if (null != thumbFile)
				{
					createThumbImage(thumb, thumbFile);
					setThumbImage(thumbFile.getAbsolutePath(), typeThumb);
				}
				thumb.recycle();
				System.gc();
			}
		}
		catch (Exception e)
		{
			Logger.l(e);
		}
	}
	
	private void setThumbImage(String thumbFilePath, int typeThumb)
	{
	    if (IMAGE_SIZE_SMALL == typeThumb)
	    {
	    	mCustomPop.setSmallImage(thumbFilePath);
	    }
	    else
	    {
	    	mCustomPop.setLargeImage(thumbFilePath);
	    }
	}
		
	/**
	 * Integer sample size from the shorter side. For 3000x4000, small gives 3000/272 = 11 and
	 * large gives 3000/960 = 3; a shorter side at or under the target leaves inSampleSize unset,
	 * so the image decodes at full size.
	 */
	private BitmapFactory.Options setThumbSizeOptions(int typeThumb, int outWidth, int outHeight)
	{
		BitmapFactory.Options retVal = new BitmapFactory.Options();
		int scaleOrig = Math.min(outWidth, outHeight);
		if (IMAGE_SIZE_SMALL == typeThumb)
		{
			int dstWidth = 272;
			if (scaleOrig > dstWidth)
			{
				retVal.inSampleSize = scaleOrig / dstWidth;
			}
		}
		else
		{
			int dstWidth = 960;
			if (scaleOrig > dstWidth)
			{
				retVal.inSampleSize = scaleOrig / dstWidth;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Looks up the MediaStore id and path. Failing that, on KitKat and later, it parses the id
	 * from the URI itself. The id then drives both thumbnails, and with no id the result is null.
	 */
	private CustomPop createVideoFromGallery(Uri uri, int source)
	{
		mCustomPop = new CustomPop(source);
		
		long id = -1;
		try
		{
			// A null projection returns every column, which covers both _ID and DATA.
			Cursor c = MediaStore.Video.query(getContentResolver(), uri, null);
			if (null != c)
			{
				try
				{
					if (c.moveToFirst())
					{
						id = c.getLong(c.getColumnIndex(MediaStore.Video.Media._ID));
						mCustomPop.setFileName(c.getString(c.getColumnIndex(MediaStore.Video.VideoColumns.DATA)));
					}
				}
				catch (Exception e)
				{
					Logger.l(e);
				}
					
				c.close();
			}
			
			// For a last segment such as "video:1234", the prefix is stripped and 1234 becomes the
			// id, with the URI string kept as the file name; a non-numeric segment leaves id at
			// -1.
			if (-1 == id && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				String lastSegment = uri.getLastPathSegment();
				if (!TextUtils.isEmpty(lastSegment))
				{
					lastSegment = lastSegment.replace("video:", "");
					try
					{
						id = Long.parseLong(lastSegment);
						mCustomPop.setFileName(uri.toString());
					}
					catch (Exception e)
					{
						Logger.l(e);
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.l(e);
		}
		
		try
		{
			if (-1 != id)
			{
				// Both calls ask for MINI_KIND of the same id, so the small and large files hold
				// the same picture under different names; either path can be null.
				mCustomPop.setSmallImage(createVideoGalleryThumb(id, mCustomPop.getFileName(), IMAGE_SIZE_SMALL));
				mCustomPop.setLargeImage(createVideoGalleryThumb(id, mCustomPop.getFileName(), IMAGE_SIZE_LARGE));
			}
			else
			{
				mCustomPop = null;
			}
		}
		catch (Exception e)
		{
			Logger.l(e);
			mCustomPop = null;
		}
		return mCustomPop;
	}
	
	/**
	 * Stores only the URI string as the file name, with no query, thumbnail or download.
	 */
	private CustomPop createImageFromGallery(Uri uri)
	{
		mCustomPop = null;
		
		try
		{
			mCustomPop = new CustomPop(CustomPop.SOURCE_GALLERY);
			mCustomPop.setFileName(uri.toString());
			mCustomPop.setName("custompop_ " + System.currentTimeMillis());
		}
		catch (Exception e)
		{
			Logger.l(e);
			mCustomPop = null;
		}
		
		return mCustomPop;
	}
	
	/**
	 * Names the file "img_" plus the hash code of the video's absolute path plus the suffix, so
	 * only that hash of videoFileName matters. The path is returned once createSDFile gives a
	 * file, whether or not the write succeeded, and null is returned when there is no thumbnail or
	 * file.
	 */
	private String createVideoGalleryThumb(long videoId, String videoFileName, int typeThumb)
	{
		String retVal = null;
		Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
		if (null != thumb)
		{
			File imageFile = new File(videoFileName);
			String s = IMAGE_SIZE_SMALL == typeThumb ? "_small_thumb.jpg" : "_large_thumb.jpg";
			String thumbFileName = "img_" + imageFile.getAbsolutePath().hashCode() + s;
			File			thumbFile = createSDFile(thumbFileName);
			if (null != thumbFile)
			{
				if (createThumbImage(thumb, thumbFile))
				{
					thumb.recycle();
				}
				retVal = thumbFile.getAbsolutePath();
			}
		}
		
		return retVal;
	}
	
	/**
	 * True once compress returns without throwing, whatever boolean compress itself returns; a
	 * failure opening the stream gives false.
	 */
	private boolean createThumbImage(Bitmap thumb, File thumbFile)
	{
		boolean retval = false;
		try
		{
			FileOutputStream fos = new FileOutputStream(thumbFile);
			try
			{
				thumb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				retval = true;
			}
			catch (Exception e)
			{
				Logger.l(e);
			}
			fos.close();
		}
		catch (Exception e)
		{
			 Logger.l(e);
		}
		
		return retval;
	}

	/**
	 * Fills the name and file on retVal and returns -1 when nothing usable is found, 0 for a local
	 * file or a download, and otherwise the MediaStore row id.
	 */
	private long fillCustomImagePopFromUri(Uri uri, CustomPop retVal)
	{
		long imageId = -1;
		
		String uriString = uri.toString();
		Logger.l("fillCustomImagePopFromUri: " + uriString);

		if (uri.getScheme().equals(ContentResolver.SCHEME_FILE))
		{
			String fileName = uriString.replace("file://", "");
			imageId = 0;
			retVal.setName("custompop_ " + System.currentTimeMillis());
			retVal.setFileName(fileName);
		}
		else if (uriString.startsWith("content") && uriString.contains("http"))
		{
			// Everything from the first "http" in the content URI is URL-decoded as UTF-8 and
			// downloaded; an empty cache name leaves the id at -1.
			String s = uriString.substring(uriString.indexOf("http"));
			try
			{
				String url = URLDecoder.decode(s, "utf-8");
				String cacheFileName = ImageLoader.downloadToCache(getApplicationContext(), url);
				if (!TextUtils.isEmpty(cacheFileName))
				{
					imageId = 0;
					retVal.setName("custompop_ " + System.currentTimeMillis());
					retVal.setFileName(cacheFileName);
				}
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}
		else
		{
			try
			{
				Cursor c = MediaStore.Images.Media.query(getContentResolver(), uri, null);
				if (null != c)
				{
					try
					{
						if (c.moveToFirst())
						{
							String fileName = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
							// Rows that are neither image pops nor web paths, such as videos,
							// leave the id at -1. A failed download still records the row id and
							// name, but with a null file name.
							if (PopUtils.isImagePop(fileName) || fileName.startsWith("http"))
							{
								if (fileName.startsWith("http"))
								{
									String cacheFileName = ImageLoader.downloadToCache(getApplicationContext(), fileName);
									if (!TextUtils.isEmpty(cacheFileName))
									{
										fileName = cacheFileName;
									}
									else
									{
										fileName = null;
									}
								}
								
								imageId = c.getLong(c.getColumnIndex(MediaStore.Images.ImageColumns._ID));
								retVal.setName("custompop_ " + System.currentTimeMillis());
								retVal.setFileName(fileName);
							}
							else
							{
								Logger.l("try to create image custom pop from video");
							}
						}
					}
					catch (Exception e)
					{
						Logger.l(e);
					}
					
					c.close();
				}
			}
			catch (Exception e)
			{
				Logger.l(e);
			}
		}

		 return imageId;
	}

	private void startPopPlayer()
	{
		Intent intent;
		
		// Camera and gallery actions open the image editor and every other action opens the video
		// editor; both receive mCustomPop under "pop".
		final int action = getAction();
		if (ACTION_CAMERA != action && ACTION_GALLERY != action)
		{
			intent = new Intent(CustomPopCreator.this, CustomVideoPopCreator.class);
			intent.putExtra("pop", mCustomPop);
		}
		else
		{
			intent = new Intent(CustomPopCreator.this, CustomImagePopCreator.class);
			intent.putExtra("pop", mCustomPop);
		}
		
		startActivity(intent);		
		// Finishing with no transition makes the switch to the editor look immediate and removes
		// this screen from the back stack.
		finish();
		overridePendingTransition(0, 0);
	}
}
