/*
 * Plays video through one MediaPlayer at a time on a TextureView, joining two independent events:
 * setVideoURL creates a player and starts preparing it, and onSurfaceTextureAvailable creates the
 * Surface, and whichever comes second attaches the Surface to the player. Playback controls act
 * only after the player reports prepared, tracked by mPrepared; before that they do nothing or
 * return 0. Player and surface events go to one optional listener.
 */
package com.nordelin.common;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * A MediaPlayer drawn on a TextureView. The player prepares as soon as the URL is set; the
 * surface is attached whenever it becomes available, before or after.
 */
public class VideoView extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface VideoViewListener {
        void onPrepared();

        void onCompletion();

        void onAvailable();

        void onError();
    }

    private VideoViewListener mListener;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    /**
     * True from onPrepared until the next stopPlayback; it guards calls that need a prepared
     * player.
     */
    private boolean mPrepared;

    public VideoView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setVideoViewListener(VideoViewListener listener) {
        mListener = listener;
    }

    /**
     * @param url an http URL or a file path
     */
    public void setVideoURL(String url) throws IOException {
        // Releases any earlier player first, so calling this again replaces the earlier video.
        stopPlayback();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setDataSource(url);
        // If the surface already exists it is attached now; otherwise onSurfaceTextureAvailable
        // attaches it.
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        // Asynchronous: onPrepared arrives later, and until then isPlaying is false and both
        // positions read 0.
        mMediaPlayer.prepareAsync();
    }

    public boolean isPlaying() {
        // mPrepared is true only while a player exists, so this never reaches a null player.
        return mPrepared && mMediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public void start() {
        if (mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (mPrepared) {
            mMediaPlayer.pause();
        }
    }

    public void seekTo(int msec) {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        // Volume needs only an existing player, not a prepared one, so it can be set before
        // playback starts.
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the listener is told, so the listener may call start right away.
        mPrepared = true;
        if (mListener != null) {
            mListener.onPrepared();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mListener != null) {
            mListener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mListener != null) {
            mListener.onError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // A new Surface for each texture; a player created earlier is attached to it here.
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        if (mListener != null) {
            mListener.onAvailable();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mMediaPlayer != null) {
            // The player is detached first because the Surface is released right after.
            mMediaPlayer.setSurface(null);
        }
        mSurface.release();
        mSurface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
