/*
 * Holds the state of a custom pop capture: the contact id, the chosen action, the camera output
 * file and a video content Uri. onCreate restores these from the saved Bundle when one is given,
 * and otherwise from the launching Intent's extras. It uses the same keys that onSaveInstanceState
 * writes, so the state survives the activity being recreated while an external camera or picker is
 * open. Subclasses read and replace the values through the protected getters and setters, check
 * storage with checkSDCardMounted and make files with createSDFile. They report failures through
 * showErrorMessage, whose dialog ends the activity.
 */
package com.melvinor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.ui.android.BaseActivity;

import java.io.File;

public class CustomPopCreatorBase extends BaseActivity {
    public static final String EXTRA_POPOUT = "extra_popout";
    public static final String EXTRA_CONTACT_ID = "extra_contact_id";

    /**
     * Key for the chosen ACTION_ code in both the Intent and the saved Bundle; the launcher
     * subclass also uses the ACTION_ values as request codes for the activities it starts.
     */
    public static final String EXTRA_ACTION = "action";
    public static final int ACTION_CAMERA = 1;
    public static final int ACTION_VIDEO_CAMERA = 2;
    public static final int ACTION_GALLERY = 3;
    public static final int ACTION_VIDEO_GALLERY = 4;
    public static final int ACTION_PICK_CONTACT = 5;

    /**
     * These two keys are written both into saved state and into the Intent the launcher forwards,
     * so the same restore code in onCreate reads them either way.
     */
    protected static final String EXTRA_CAMERA_FILENAME = "camera_filename";
    protected static final String EXTRA_VIDEO_URI = "video_uri";
    
    /**
     * Null until a subclass sets it; saved as an absolute path string and rebuilt with new File on
     * restore.
     */
    private File mCameraOutputFile;
    private Uri mVideoUri;
    
    /**
     * Stays -1 when neither the Bundle nor the Intent provides a value, and the same default
     * applies to mContactId.
     */
    private int mAction;
    private long mContactId;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        Logger.l("onCreate: " + this.getClass().getSimpleName());

        // A non-null Bundle means the activity is being recreated, so saved state is used instead
        // of the Intent extras. The Intent lacks values set after launch, such as the output file
        // chosen once the camera is started.
        if (bundle != null) {
            mContactId = bundle.getLong(EXTRA_CONTACT_ID, -1);
            mAction = bundle.getInt(EXTRA_ACTION, -1);
            String filename = bundle.getString(EXTRA_CAMERA_FILENAME);
            if (filename != null) {
                mCameraOutputFile = new File(filename);
            }

            String videoUri = bundle.getString(EXTRA_VIDEO_URI);
            if (videoUri != null) {
                mVideoUri = Uri.parse(videoUri);
            }

        } else {
            mContactId = getIntent().getLongExtra(EXTRA_CONTACT_ID, -1);
            mAction = getIntent().getIntExtra(EXTRA_ACTION, -1);
            String filename = getIntent().getStringExtra(EXTRA_CAMERA_FILENAME);
            if (filename != null) {
                mCameraOutputFile = new File(filename);
            }

            String videoUri = getIntent().getStringExtra(EXTRA_VIDEO_URI);
            if (videoUri != null) {
                mVideoUri = Uri.parse(videoUri);
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.l("onSaveInstanceState: " + this.getClass().getSimpleName());
        super.onSaveInstanceState(outState);
        
        // Each field is written under the key onCreate reads; the file and the Uri are skipped
        // when null, so onCreate leaves them null on restore.
        outState.putLong(EXTRA_CONTACT_ID, getContactId());
        outState.putInt(EXTRA_ACTION, getAction());
        if (getCameraOutputFile() != null) {
            outState.putString(EXTRA_CAMERA_FILENAME, getCameraOutputFile().getAbsolutePath());
        }
        if (getVideoUri() != null) {
            outState.putString(EXTRA_VIDEO_URI, getVideoUri().toString());
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Logger.l("onResume: " + this.getClass().getSimpleName());        
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Logger.l("onPause: " + this.getClass().getSimpleName());
    }    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.l("onDestroy: " + this.getClass().getSimpleName());
    }    
    
    protected int getAction() {
        return mAction;
    }    
    
    protected long getContactId() {
        return mContactId;
    }
    
    protected File getCameraOutputFile() {
        return mCameraOutputFile;
    }

    protected Uri getVideoUri() {
        return mVideoUri;
    }

    protected void setCameraOutputFile(File file) {
        mCameraOutputFile = file;
    }

    protected void setVideoUri(Uri uri) {
        mVideoUri = uri;
    }

    /**
     * Returns false and shows the error dialog, which finishes the activity, whenever external
     * storage is in any state other than MEDIA_MOUNTED, including a read-only mount.
     */
    protected boolean checkSDCardMounted() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            showErrorMessage(R.string.sd_card_not_mounted, R.string.check_sd_card);
            return false;
        }
        return true;
    }
    
    /**
     * Posts to the UI thread so callers on any thread can use it. The dialog is not cancelable, so
     * its OK button, which finishes the activity, is the only way to close it.
     */
    protected void showErrorMessage(final int titleResId, final int messageResId) {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // While isPaused reports true, no dialog is built and the activity is not
                // finished.
                if (isPaused()) return;
                
                AlertDialog.Builder builder = new AlertDialog.Builder(CustomPopCreatorBase.this);
                builder.setCancelable(false);
                builder.setTitle(titleResId);
                builder.setMessage(messageResId);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });              
                builder.show();
            }
        });
    }    
    
    /**
     * Creates an empty file called name in a pops subdirectory. The directory is the app's
     * external cache dir on Froyo and later, or the external storage root before that. Returns
     * null when that directory is null or file creation throws. The name is joined after a slash,
     * so a name that already starts with a slash gives a doubled separator, which File reduces to
     * one.
     */
    protected File createSDFile(String name) {
        File dir = Environment.getExternalStorageDirectory();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
            dir = getExternalCacheDir();    
        }
        
        if (dir != null) {
            String path = dir + "/pops";
            File filePath = new File(path);
            // The mkdirs result is not checked; if the directory cannot be made, createNewFile
            // throws and the method returns null.
            filePath.mkdirs();
            File file = new File(path + "/" + name);
            try {
                // createNewFile returns false without throwing when the file already exists, so an
                // existing file is returned as it is.
                file.createNewFile();
                return file;
            }
            catch (Exception e) {
                Logger.l(e);
            }
        }
        
        return null;
    }
    
    /**
     * Called when a capture is cancelled, so the empty file made by createSDFile is removed; does
     * nothing when no file was set.
     */
    protected void deleteCameraOutputFile() {
        if (mCameraOutputFile != null) {
            mCameraOutputFile.delete();
        }
    }
    
}
