/*
 * Starts the camera, video camera or gallery picker chosen by the action extra, then hands the
 * result on to CustomPopCreator. On a fresh start with storage mounted, onCreate dispatches the
 * action, and each start method passes that action constant as its request code. On success,
 * onActivityResult forwards the contact id, action, camera file path, video Uri and any returned
 * Uri, then finishes. On cancel, it deletes the camera file and finishes. The base class saves the
 * output file and Uri set before launching, so they survive recreation while the external activity
 * is open.
 */
package com.melvinor.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melvinor.app.R;
import com.melvinor.common.Logger;

import java.io.File;

public class CustomPopCreatorLauncher extends CustomPopCreatorBase {
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        // Skipped when recreated from a Bundle, because the external activity already ran and its
        // result will arrive in onActivityResult; dispatching again would open a second camera or
        // picker.
        if (bundle == null && checkSDCardMounted()) {
            startIntentAction(getAction());
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.l("CustomPopCreatorLauncher::onActivityResult");        
        super.onActivityResult(requestCode, resultCode, data);
        
        // The request code is not checked; the action stored in the base class tells
        // CustomPopCreator what kind of result it receives.
        if (RESULT_OK == resultCode) {
            Intent intent = new Intent(this, CustomPopCreator.class);
            intent.putExtra(EXTRA_CONTACT_ID, getContactId());
            intent.putExtra(EXTRA_ACTION, getAction());
            if (getCameraOutputFile() != null) {
                intent.putExtra(EXTRA_CAMERA_FILENAME, getCameraOutputFile().getAbsolutePath());
            }
            if (getVideoUri() != null) {
                intent.putExtra(EXTRA_VIDEO_URI, getVideoUri().toString());
            }            
            // Pickers return the chosen item as data's Uri. Camera captures written to
            // EXTRA_OUTPUT may return no data, so the file path and video Uri extras carry the
            // result in that case.
            if (data != null && data.getData() !=  null) {
                intent.putExtra("result_uri", data.getData().toString());
            }
            startActivity(intent);
            finish();
            // Disabling the transition makes the hand-off to CustomPopCreator look like a single
            // screen.
            overridePendingTransition(0, 0);
        }
        else if (resultCode == RESULT_CANCELED) {
            // Removes the empty file made for the capture, if one was set.
            deleteCameraOutputFile();
            finish();
        }
    }

    private void startIntentAction(int action) {
        switch (action) {
        case ACTION_CAMERA:
            startCamera();
            break;
        
        case ACTION_GALLERY:
            startImageGalleryActivity();
            break;
            
        case ACTION_VIDEO_GALLERY:
            startVideoGalleryActivity();
            break;

        case ACTION_VIDEO_CAMERA:
            startVideoCamera();
            break;
            
        // ACTION_PICK_CONTACT and the -1 default reach this branch and start nothing.
        default:
            break;
        }
    }
    
    private void startCamera() {
        trackEvent("custom-pop", "custom_pop_create", "camera", null);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The millisecond timestamp keeps capture file names distinct. A null result means no file
        // could be made, which is reported with the same dialog as an unmounted card.
        File output = createSDFile("/camera_" + System.currentTimeMillis()
                                  + ".jpg");
        if (output != null) {
            setCameraOutputFile(output);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
            // Asks the camera app for portrait capture; an app that does not read this key simply
            // ignores the extra.
            intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Logger.l("calling camera activity");            
            startActivityForResult(intent, ACTION_CAMERA);

        }
        else {
            Logger.l("Please make sure your SD Card is mounted properly");            
            showErrorMessage(R.string.sd_card_not_mounted, R.string.check_sd_card);
        }
    }
    
    private void startImageGalleryActivity() {
        trackEvent("custom-pop", "custom_pop_create", "image-gallery", null);
        Intent intent = new Intent(Intent.ACTION_PICK);        
        intent.setType("image/*");
        
        // On Jelly Bean MR2 and later, EXTRA_LOCAL_ONLY asks the picker to offer only items
        // already on the device.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        }
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_photo)), ACTION_GALLERY);
    }    
    
    private void startVideoCamera() {
        trackEvent("custom-pop", "custom_pop_create", "video-camera", null);
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // On Jelly Bean MR2 and later, the recording target is first registered in the MediaStore
        // and its content Uri passed as EXTRA_OUTPUT. On older versions, or when the file or the
        // insert fails, no output is set, so the camera chooses its location and the returned Uri
        // in data is used.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            File output = createSDFile("/camera_" + System.currentTimeMillis()
                    + ".mp4");
            if (output != null) {
                setCameraOutputFile(output);
                
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Video.Media.TITLE, "popsRecording_" + System.currentTimeMillis());
                cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                // DATA points the new MediaStore row at the file just created in the pops
                // directory.
                cv.put(MediaStore.Video.Media.DATA, getCameraOutputFile().getAbsolutePath());

                Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri != null) {
                    setVideoUri(uri);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                }
            }

        }

        // Launched whether or not an output location could be set up.
        startActivityForResult(intent, ACTION_VIDEO_CAMERA);
        overridePendingTransition(0, 0);
    }
    
    private void startVideoGalleryActivity() {
        trackEvent("custom-pop", "custom_pop_create", "video-gallery", null);
        Intent innerIntent = new Intent(Intent.ACTION_PICK);
        innerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        innerIntent.setType("video/*");

        Intent wrapperIntent = Intent.createChooser(innerIntent, null);
        startActivityForResult(wrapperIntent, ACTION_VIDEO_GALLERY);
        overridePendingTransition(0, 0);
    }
}
