/*
 * Runs a background polling loop that reports video playback progress every 250 ms and enforces an
 * optional end time by seeking and pausing. Setters configure it, and cancel stops the loop after
 * its current pass. Listener callbacks run on this thread, not on the caller's.
 */
package com.melvinor.utils;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.melvinor.common.Logger;

public class VideoProgressThread extends Thread {

    private VideoView mVideo;

    private OnVideoProgressListener mListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    private int mStartTime;
    private int mEndTime;
    /**
     * When true, reaching the end time rewinds to mStartTime; otherwise the video stays parked at
     * mEndTime.
     */
    private boolean mSeekToStartOnDone;

    public interface OnVideoProgressListener {
        public void progressChanged(float progress);
    }

    /**
     * Volatile so a cancel from another thread is seen by the loop in run.
     */
    private volatile boolean mDone;

    public VideoProgressThread(VideoView video) {
        super();
        this.mVideo = video;
    }

    public void setOnVideoProgressListener(OnVideoProgressListener listener) {
        this.mListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setStartTime(int startTime, boolean seekToStart) {
        this.mStartTime = startTime;

        if (seekToStart) {
            try {
                mVideo.seekTo(mStartTime);
            } catch (Exception e) {
                Logger.l(e);
            }
        }
    }

    public void setEndTime(int endTime) {
        mEndTime = endTime;
    }

    public void cancel() {
        this.mDone = true;
    }

    public void setSeekToStartOnDone(boolean seekToStartOnDone) {
        mSeekToStartOnDone = seekToStartOnDone;
    }

    @Override
    public void run() {
        while (!this.mDone) {
            try {
                // An end time of 0 means no limit, so playback is never stopped here.
                if (mEndTime != 0 && mVideo.getCurrentPosition() > mEndTime) {
                    Logger.l("reach end: " + mVideo.getCurrentPosition() + ", "
                            + mEndTime);

                    if (mSeekToStartOnDone) {
                        Logger.l("seek to start");
                        mVideo.seekTo(mStartTime);
                    } else {
                        Logger.l("seek to end");
                        mVideo.seekTo(mEndTime);
                    }

                    Logger.l("pause");
                    mVideo.pause();

                    if (null != mOnCompletionListener) {
                        // Passes null instead of a MediaPlayer, so listeners must not rely on the
                        // argument.
                        mOnCompletionListener.onCompletion(null);
                    }
                }

                // Fraction of the total duration, e.g. 5000 of 20000 ms gives 0.25; a zero
                // duration yields NaN or Infinity from float division.
                float progress = (float) mVideo.getCurrentPosition()
                        / mVideo.getDuration();

                if (this.mListener != null) {
                    this.mListener.progressChanged(progress);
                }
            } catch (Exception e) {
                Logger.l(e);
            }

            try {
                // Interruption is ignored, so only cancel ends the loop.
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }
    }
}
