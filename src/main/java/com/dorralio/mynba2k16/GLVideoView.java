/*
 * Each setVideoPath drops the previous player and builds a fresh one, which is prepared
 * asynchronously. onPrepared then applies the seek and start that seekTo and start recorded while
 * preparation was pending. mPrepared guards every query, so position reads 0 and duration -1 until
 * preparation ends. release clears that flag along with the player and any texture Surface. The
 * holder callbacks attach or detach the view's display only when no texture is set, because a
 * player decoding into a texture never draws into the holder.
 */
package com.dorralio.mynba2k16;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The embedded video's player: one android.media.MediaPlayer shown in this SurfaceView, or, when
 * the engine has set a CDSurfaceTexture, decoding into that texture so the engine draws the frames.
 * Calls made before the player is prepared are kept and applied once it is.
 */
public class GLVideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener
{
	private static final String TAG = GLVideoView.class.getSimpleName();

	private MediaPlayer mMediaPlayer = null;
	private CDSurfaceTexture mSurfaceTexture = null;
	private Surface mTextureSurface = null;
	private boolean mPrepared = false;
	private boolean mStartWhenPrepared = false;
	/**
	 * A pending seek of 0 counts as none, so seeking to 0 before preparation is not replayed; a
	 * fresh player begins at 0 anyway.
	 */
	private int mSeekWhenPrepared = 0;

	public GLVideoView(Context context)
	{
		super(context);
		getHolder().addCallback(this);
	}

	public void setSurfaceTexture(CDSurfaceTexture surfaceTexture)
	{
		mSurfaceTexture = surfaceTexture;
	}

	public void setVideoPath(String path)
	{
		// Releasing first resets mPrepared, so queries never reach the old player. The pending
		// seek and start flags are not reset, so they carry over to the new clip.
		release();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(this);
		try
		{
			mMediaPlayer.setDataSource(path);
			if (mSurfaceTexture != null)
			{
				mTextureSurface = new Surface(mSurfaceTexture);
				mMediaPlayer.setSurface(mTextureSurface);
			}
			else if (getHolder().getSurface() != null && getHolder().getSurface().isValid())
			{
				// When the holder's surface is not valid yet, surfaceCreated attaches the display
				// once it exists.
				mMediaPlayer.setDisplay(getHolder());
			}
			mMediaPlayer.prepareAsync();
		}
		catch (IOException e)
		{
			Log.e(TAG, "cannot open " + path, e);
			// After a failed open, mMediaPlayer is null and mPrepared is false. Every query then
			// takes its unprepared branch.
			release();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mPrepared = true;
		if (mSeekWhenPrepared != 0)
		{
			mp.seekTo(mSeekWhenPrepared);
			mSeekWhenPrepared = 0;
		}
		if (mStartWhenPrepared)
		{
			mp.start();
		}
	}

	public int getCurrentPosition()
	{
		return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	public int getDuration()
	{
		return mPrepared ? mMediaPlayer.getDuration() : -1;
	}

	public boolean isPlaying()
	{
		return mPrepared && mMediaPlayer.isPlaying();
	}

	public void seekTo(int msec)
	{
		if (mPrepared)
		{
			mMediaPlayer.seekTo(msec);
		}
		else
		{
			mSeekWhenPrepared = msec;
		}
	}

	public void start()
	{
		if (mPrepared)
		{
			mMediaPlayer.start();
		}
		// This is set even while already playing, so a later setVideoPath starts the new clip as
		// soon as it is prepared.
		mStartWhenPrepared = true;
	}

	public void pause()
	{
		if (mPrepared && mMediaPlayer.isPlaying())
		{
			mMediaPlayer.pause();
		}
		// Clearing the flag stops a pending start, so a clip still preparing stays paused when
		// onPrepared runs.
		mStartWhenPrepared = false;
	}

	private void release()
	{
		mPrepared = false;
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mTextureSurface != null)
		{
			mTextureSurface.release();
			mTextureSurface = null;
		}
	}

	// The player goes with the view, when the overlay is closed.
	@Override
	protected void onDetachedFromWindow()
	{
		release();
		super.onDetachedFromWindow();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		if (mMediaPlayer != null && mSurfaceTexture == null)
		{
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if (mMediaPlayer != null && mSurfaceTexture == null)
		{
			mMediaPlayer.setDisplay(null);
		}
	}
}
