/*
 * Video trimming screen for a custom pop. It plays the video named by the pop's file name, lets
 * the user drag start and end markers on a VideoCutBar, toggle sound and loop, and save the
 * result. loadVideo runs on every resume and sets the VideoView source. Once the player is
 * prepared and the video size is known, initEditorAndStart sizes the container, restores the saved
 * marker positions and starts a VideoProgressThread that bounds playback by the markers and moves
 * the bar's cursor. onPause stops playback and the thread and records the markers for the next
 * resume. onSave encodes the markers and mute flag into the pop's file name, adds the pop to the
 * app's pops and opens the player.
 */
package com.melvinor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.melvinor.PopsApp;
import com.melvinor.app.R;
import com.melvinor.common.Logger;
import com.melvinor.common.data.CustomPop;
import com.melvinor.ui.android.BaseActivity;
import com.melvinor.ui.android.PopPlayerActivity;
import com.melvinor.ui.android.views.VideoCutBar;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.utils.VideoProgressThread;

public class CustomVideoPopCreator extends BaseActivity {

    /**
     * Key for the CustomPop parcelable read in onCreate; the pop's file name gives the video
     * location that loadVideo parses.
     */
    public static final String EXTRA_POP = "pop";

    private CustomPop mCustomPop;
    private VideoCutBar mVideoCutBar;
    private VideoView mVideo;
    private View mPlayButton;
    private boolean mMute;
    private ImageView mSoundButton;
    private ImageView mLoopToggle;

    /**
     * Marker positions as fractions of the duration, from 0 to 1. They start as the whole video
     * and are kept across pause and resume.
     */
    private float mSavedVideoBarStart;
    private float mSavedVideoBarEnd;

    private VideoProgressThread mProgressThread;

    /**
     * Created in onCreate on the main thread; completion callbacks post through it to change
     * button visibility there.
     */
    private Handler mHandler;
    /**
     * The prepared player, kept because updateVolume needs MediaPlayer.setVolume, which VideoView
     * does not offer.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Marker positions when playback last paused or completed. A tap to resume compares them with
     * the current markers to decide which thread limits to reset.
     */
    private float mPrePauseStartPos;
    private float mPrePauseEndPos;

    /**
     * Makes the container resize only once per activity, although initEditorAndStart runs after
     * each prepare and each size callback.
     */
    private boolean mVideoResized;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_video_pop_creator);
        mCustomPop = getIntent().getParcelableExtra(EXTRA_POP);
        mVideoCutBar = (VideoCutBar)findViewById(R.id.bar);
        mSavedVideoBarStart = 0.0f;
        mSavedVideoBarEnd = 1.0f;
        // Set once here, so the user's mute choice is kept when the screen is left and resumed.
        mMute = false;

        mLoopToggle = (ImageView)findViewById(R.id.loop_check);
        // The loop choice is kept as a Boolean in the view's tag, flipped on each click and read
        // by onSave.
        mLoopToggle.setTag(false);
        mLoopToggle.setImageResource(R.drawable.checkbox);
        mLoopToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean value = !(Boolean)view.getTag();
                view.setTag(value);
                if (value) {
                    ((ImageView)view).setImageResource(R.drawable.checkbox_checked);
                }
                else {
                    ((ImageView)view).setImageResource(R.drawable.checkbox);
                }
            }
        });
        ((TextView)findViewById(R.id.loop_text)).setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));

        mHandler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The video is loaded here rather than in onCreate because onPause stops playback, which
        // releases VideoView's player, so each resume must prepare it again.
        loadVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mVideo != null) {
            mVideo.stopPlayback();
        }

        // Saved so that initEditorAndStart puts the markers back when the video is prepared again
        // after the next resume.
        mSavedVideoBarStart = mVideoCutBar.getStart();
        mSavedVideoBarEnd = mVideoCutBar.getEnd();

        // Cancelled and cleared so no thread keeps driving the stopped view; initEditorAndStart
        // creates a new thread after the next prepare.
        if (mProgressThread != null) {
            mProgressThread.cancel();
            mProgressThread = null;
        }
    }

    /**
     * Its OK button finishes the activity; the editor is never set up for such a video.
     */
    private void showTooLongVideoAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.video_too_long);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();
        return;
    }

    private void loadVideo() {
        // The pop's file name is taken as the video location in whatever form Uri.parse accepts.
        Uri uri = Uri.parse(mCustomPop.getFileName());
        Logger.l("uri: " + uri.toString());

        // The bar stays hidden until initEditorAndStart has restored its markers.
        mVideoCutBar.setVisibility(View.INVISIBLE);
        mVideo = (VideoView)findViewById(R.id.video);
        mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Videos longer than five minutes, 300000 ms, are refused with the alert instead
                // of being edited.
                if (mp.getDuration() > 5 * 60 * 1000) {
                    showTooLongVideoAlert();
                }
                else {
                    mMediaPlayer = mp;

                    if (mp.getVideoHeight() != 0 && mp.getVideoWidth() != 0) {
                        initEditorAndStart(mp);
                    }
                    else {
                        // The size of the video may or may not have been determined yet.
                        // If it hasn't been determined we will get it later via a callback.
                        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                            @Override
                            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                                initEditorAndStart(mp);
                            }
                        });
                    }
                }
            }

        });
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and the screen just closes.
        mVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.l("onError: " + mp + ", " + what);
                finish();
                return true;
            }
        });
        mVideo.setVideoURI(uri);

        mPlayButton = findViewById(R.id.play);
        // Play and sound controls stay hidden until the editor is ready.
        mPlayButton.setVisibility(View.GONE);

        mSoundButton = (ImageView)findViewById(R.id.sound);
        mSoundButton.setVisibility(View.GONE);
        mSoundButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The choice is applied at once through updateVolume and is also written into the
                // saved pop by onSave.
                mMute = !mMute;

                if (mMute) {
                    mSoundButton.setImageResource(R.drawable.sound_icon_off);
                }
                else {
                    mSoundButton.setImageResource(R.drawable.sound_icon_on);
                }

                updateVolume();
            }
        });

        TextView savePop = (TextView)findViewById(R.id.save_pop);
        savePop.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));

        savePop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSave();
            }
        });

    }

    /**
     * Sizes the container once, then wires tap-to-pause, marker drags and both completion paths.
     * It then replaces any running progress thread with one bounded by the saved markers, seeks to
     * the start marker and plays at the current volume.
     */
    private void initEditorAndStart(MediaPlayer mp) {
        if (!mVideoResized) {
            mVideoResized = true;
            resizeVideo(mp.getVideoWidth(), mp.getVideoHeight());
        }

        mPlayButton.setVisibility(View.VISIBLE);
        mSoundButton.setVisibility(View.VISIBLE);

        findViewById(R.id.video_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing records the markers, so the next tap can tell whether the user moved
                // them while paused.
                if (mVideo.isPlaying()) {
                    mPrePauseStartPos = mVideoCutBar.getStart();
                    mPrePauseEndPos = mVideoCutBar.getEnd();

                    mVideo.pause();
                    mPlayButton.setVisibility(View.VISIBLE);
                    mSoundButton.setVisibility(View.VISIBLE);
                }
                else {
                    // When the cursor sits at the end marker, play restarts from the start marker.
                    // Otherwise only limits whose markers moved since the pause are reset, so an
                    // untouched start does not seek back.
                    boolean restart = mVideoCutBar.isCurrOnEnd();
                    mPlayButton.setVisibility(View.GONE);
                    mSoundButton.setVisibility(View.GONE);

                    if (restart) {
                        // Fractions become milliseconds, for example a start of 0.25 on a 40000 ms
                        // video gives 10000.
                        mProgressThread.setStartTime(
                                (int)(mVideoCutBar.getStart() * mVideo.getDuration()), true);
                    }
                    else {
                        if (mVideoCutBar.getStart() != mPrePauseStartPos) {
                            mProgressThread.setStartTime(
                                    (int)(mVideoCutBar.getStart() * mVideo.getDuration()), true);
                        }

                        if (mVideoCutBar.getEnd() != mPrePauseEndPos) {
                            mProgressThread.setEndTime(
                                    (int)(mVideoCutBar.getEnd() * mVideo.getDuration()));
                        }
                    }

                    mVideo.start();
                }
            }
        });

        mVideoCutBar.setStart(mSavedVideoBarStart);
        mVideoCutBar.setEnd(mSavedVideoBarEnd);

        mVideoCutBar.setOnVideoIndicatorChangedListener(new VideoCutBar.OnVideoIndicatorChangedListener() {

            @Override
            public void onVideoIndicatorChanged(int type, float value) {
                // 1 is the start slider, 2 the end slider
                if (VideoCutBar.DRAG_START == type) {
                    // Each drag resets the thread's limit at once, so playback follows the new
                    // marker without a restart.
                    mProgressThread.setStartTime((int)(mVideo.getDuration() * value), true);
                }
                else if (VideoCutBar.DRAG_END == type) {
                    mProgressThread.setEndTime((int)(mVideo.getDuration() * value));
                }
            }
        });

        // A size change reported again runs this once more; the thread it started before is stopped.
        if (mProgressThread != null) {
            mProgressThread.cancel();
        }
        mProgressThread = new VideoProgressThread(mVideo);
        // Initial limits come from the saved fractions, for example 0.1 and 0.5 of a 120000 ms
        // video give 12000 and 60000 ms.
        mProgressThread.setStartTime((int)(mSavedVideoBarStart * mp.getDuration()), false);
        mProgressThread.setEndTime((int)(mSavedVideoBarEnd * mp.getDuration()));
        mProgressThread.setOnVideoProgressListener(new VideoProgressThread.OnVideoProgressListener() {
            @Override
            public void progressChanged(float progress) {
                mVideoCutBar.setCursor(progress);
            }
        });
        // Fires when the thread reaches the end marker. It records the markers like a pause and
        // posts the button change through mHandler, so the views are touched on the main thread.
        mProgressThread.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.l("progress complete");

                mPrePauseStartPos = mVideoCutBar.getStart();
                mPrePauseEndPos = mVideoCutBar.getEnd();

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mPlayButton.setVisibility(View.VISIBLE);
                        mSoundButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        mProgressThread.start();

        // Covers reaching the true end of the file, separate from the end-marker completion
        // handled by the thread.
        mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Logger.l("progress complete");
                // Holds the view paused on the last position, so isPlaying is false and the next
                // tap on the container takes the resume branch.
                mVideo.seekTo(mp.getDuration());
                mVideo.pause();
                mPrePauseStartPos = mVideoCutBar.getStart();
                mPrePauseEndPos = mVideoCutBar.getEnd();

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mPlayButton.setVisibility(View.VISIBLE);
                        mSoundButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        mVideoCutBar.setVisibility(View.VISIBLE);

        // Playback begins at the start marker, for example 0.5 of a 20000 ms video seeks to 10000.
        mp.seekTo((int)(mSavedVideoBarStart * mp.getDuration()));
        mp.start();
        mPlayButton.setVisibility(View.GONE);
        mSoundButton.setVisibility(View.GONE);
        // Runs after start so the new player gets the current mute choice, which otherwise would
        // not carry over after a resume.
        updateVolume();
    }

    /**
     * Any exception is logged and ignored, including a tap on the sound button before any player
     * has been stored in mMediaPlayer.
     */
    private void updateVolume() {
        try {
            if (mMute) {
                // Mute the volume
                mMediaPlayer.setVolume(0f, 0f);
            }
            else {
                // Set the volume to 75%
                mMediaPlayer.setVolume(0.75f, 0.75f);
            }

        }
        catch (Exception e) {
            Logger.l(e);
        }
    }

    /**
     * Fits the video into the container while keeping its aspect ratio. A landscape video fills
     * the container width; any other fills 80% of its height. For example, 1920x1080 in a
     * 1000-wide container gives 1000x562, and 720x1280 in a 1500-high container gives 675x1200.
     * The sizes are read from the laid-out container, so they are 0 before layout.
     */
    private void resizeVideo(int videoWidth, int videoHeight) {
        View container = findViewById(R.id.video_container);
        int viewWidth = container.getWidth();
        int viewHeight = (int)(container.getHeight() * 0.8f);

        float destWidth;
        float destHeight;
        if (videoWidth > videoHeight) {
            float videoRatio = (float)videoHeight / videoWidth;
            destWidth = viewWidth;
            destHeight = (destWidth) * videoRatio;
        }
        else {
            float videoRatio = (float)videoWidth / videoHeight;
            destHeight = viewHeight;
            destWidth = (destHeight) * videoRatio;
        }

        // The cast requires the container's parent to be a LinearLayout.
        LinearLayout.LayoutParams containerLP = (LinearLayout.LayoutParams)container.getLayoutParams();
        containerLP.width = (int)destWidth;
        containerLP.height = (int)destHeight;

        container.setLayoutParams(containerLP);
        Logger.l("view resize: " + containerLP.width + "x" + containerLP.height);
    }

    /**
     * Appends the markers and mute flag to the file name with bar separators. For example, a name
     * f with start 0.1, end 0.8 and sound on becomes f|0.1,0.8|false.
     */
    private void onSave() {
        String fileName = mCustomPop.getFileName();
        fileName = fileName + "|" + mVideoCutBar.getStart() + "," + mVideoCutBar.getEnd() + "|"
                + mMute;
        mCustomPop.setFileName(fileName);
        mCustomPop.setLoop((Boolean)mLoopToggle.getTag());
        ((PopsApp)getApplication()).addToMyPops(mCustomPop);

        // The pop goes under the same "pop" key as EXTRA_POP, with a flag marking it as newly
        // created.
        Intent intent = new Intent(this, PopPlayerActivity.class);
        intent.putExtra("pop", mCustomPop);
        intent.putExtra("new_custom_pop", true);

        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

}
