/*
 * Plays a video given by URL in an intent bundle, showing a progress dialog that cannot be
 * cancelled until the player is prepared, and offers chapter jumps through the media controller's
 * previous and next buttons. Callers fill the static chapter lists with clearChapters and
 * addChapter, then launch the screen with playVideo. onCreate shows the dialog, onStart sets the
 * path, controller and prepared listener and starts playback, and onPrepared dismisses the dialog
 * and seeks to the start point. onPause records the position, onResume seeks back to it, and
 * onSaveInstanceState keeps it across recreation.
 */
package com.dorralio.mynba2k16;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

public class CDVideoViewActivity extends Activity {

	private static final String TAG = CDVideoViewActivity.class.getSimpleName();
	private static final boolean DEBUG = false;
	private static final String ACTION_PLAY = "com.dorralio.mynba2k16.video.PLAY";
	private static final String EXTRAS = "com.dorralio.mynba2k16.video.EXTRAS";
	/**
	 * Static parallel lists shared by every instance: index i in each describes the same chapter.
	 * Times are held in milliseconds, and start times must be ascending for getCurrentChapter's
	 * early break to pick the right chapter.
	 */
	private static List<String> chapterTitles = new ArrayList<String>();
	private static List<Integer> chapterStartTimes = new ArrayList<Integer>();
	private static List<Integer> chapterDurations = new ArrayList<Integer>();
	
	private VideoView videoView = null;
	/**
	 * Filled in onPrepared from the player; hasDuration marks that duration holds the real length
	 * rather than the initial zero.
	 */
	private int duration = 0;
	private boolean hasDuration = false;
	private ProgressDialog progressDialog = null;
	private MediaController mediaController = null;
	private int position = 0;
	/**
	 * Playback position in milliseconds carried across pause, resume and recreation; zero means
	 * start from the intent's startAt value instead.
	 */
	private int mSavedPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.video_activity);
		
		// The action bar only exists from API level 11 on
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if (getActionBar() != null)
				getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		videoView = findViewById(R.id.videoview);
		if (videoView == null)
		{
			Log.e(TAG,"DID NOT find videoView");
		}
		
		if (savedInstanceState != null)
		{
			// Reads the key written by onSaveInstanceState, so a recreated screen resumes where it
			// stopped.
			mSavedPosition = savedInstanceState.getInt("Position", 0);
		}
		else
		{
			mSavedPosition = 0;
		}
		
		// The bundle passed to playVideo; it must be present, since it supplies the dialog texts
		// here and url and startAt in onStart.
		Bundle vidinfo = getIntent().getBundleExtra(EXTRAS);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(vidinfo.getString("progressTitle"));
		progressDialog.setMessage(vidinfo.getString("progressLoadingMsg"));
		// Not cancellable, so the dialog stays until onPrepared or onDestroy dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		
	}
	
	/**
	 * Returns the index of the last chapter whose start lies at or before the current position,
	 * or -1 before the first chapter. For starts 0, 30000, 60000 and position 45000 the result is
	 * 1; at exactly 30000 it is 1 too.
	 */
	private int getCurrentChapter()
	{
		int ret = -1;
		if (videoView == null) return ret;
		
		int now = videoView.getCurrentPosition();
		int i = 0;
		for (; i < chapterStartTimes.size(); i++)
		{
			if (now >= chapterStartTimes.get(i))
			{
				ret = i;
			}
			else
			{
				// Stops at the first later start; with ascending starts no later chapter can match
				// either.
				break;
			}
		}

		return ret;
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		if (videoView != null)
		{
			Intent intent = getIntent();
			String action = intent.getAction();
			Bundle vidinfo = intent.getBundleExtra(EXTRAS);

			// Only intents built by playVideo carry this action; any other action leaves the view
			// without a video.
			if (action.equals(ACTION_PLAY))
			{
				String url = vidinfo.getString("url");
				// startAt is in seconds, so startAt 12 gives 12000 ms; a nonzero saved position
				// takes priority. The value is captured by the prepared listener below.
				int videoStart = (mSavedPosition != 0) ? mSavedPosition : vidinfo.getInt("startAt") * 1000;
				
				videoView.setVideoPath(url);
			
				mediaController = new MediaController(this);
				mediaController.setAnchorView(videoView);
				
				if (chapterStartTimes.size() > 0)
				{
					OnClickListener nextListener = new OnClickListener(){

						@Override
						public void onClick(View v)
						{
							int chapter = CDVideoViewActivity.this.getCurrentChapter();
							// Next does nothing before the first chapter or on the last one: with
							// three chapters and chapter 2 current, size minus one is 2, so it
							// returns.
							if ((chapter < 0) || (chapter >= CDVideoViewActivity.chapterStartTimes.size() - 1)) return;
							
							CDVideoViewActivity.this.videoView.seekTo(CDVideoViewActivity.chapterStartTimes.get(chapter + 1));
							// The toast names the chapter just jumped to, shown at the top centre.
							Toast textToast = Toast.makeText(CDVideoViewActivity.this,CDVideoViewActivity.chapterTitles.get(chapter + 1),Toast.LENGTH_SHORT);
							textToast.setGravity(Gravity.CENTER | Gravity.TOP, 0, 0);
							textToast.show();
						}
						
					};
					
					OnClickListener prevListener = new OnClickListener(){

						@Override
						public void onClick(View v)
						{
							int chapter = CDVideoViewActivity.this.getCurrentChapter();						
							// Previous does nothing in chapter 0 or before any chapter; otherwise
							// it jumps to the start of the chapter before, not to the start of the
							// current one.
							if (chapter <= 0) return;
							
							CDVideoViewActivity.this.videoView.seekTo(CDVideoViewActivity.chapterStartTimes.get(chapter - 1));
							Toast textToast = Toast.makeText(CDVideoViewActivity.this,CDVideoViewActivity.chapterTitles.get(chapter - 1),Toast.LENGTH_SHORT);
							textToast.setGravity(Gravity.CENTER | Gravity.TOP, 0, 0);
							textToast.show();
						}
						
					};
					
					// MediaController takes the next listener first, then the previous one.
					mediaController.setPrevNextListeners(nextListener, prevListener);
				}
				
				videoView.setMediaController(mediaController);
	
				videoView.setOnPreparedListener(new OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp)
					{
						if (progressDialog != null)
							progressDialog.dismiss();
						
						duration = videoView.getDuration();
						
						
						hasDuration = true;
						
						// The seek waits until the player is prepared and uses videoStart as it
						// stood when onStart ran.
						videoView.seekTo(videoStart);
					}
					
				});
				
				
				// Called straight after setting the path; playback begins once preparation
				// finishes.
				videoView.start();
				
			}		
		}
		else
		{
			Log.e(TAG,"DID NOT find videoView");
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		videoView.pause();
		// Recorded here so that onStart, onResume and onSaveInstanceState all see the position at
		// which playback paused.
		mSavedPosition = videoView.getCurrentPosition();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		videoView.seekTo(mSavedPosition);
		// Cleared after the seek; onStart runs before onResume, so it has already copied the value
		// into videoStart for the prepared listener.
		mSavedPosition = 0;
	}

	@Override
	protected void onDestroy()
	{
		// A video still loading leaves its dialog up; it goes with the activity.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putInt("Position", mSavedPosition);
	}
	
	/**
	 * Call before adding a new video's chapters, because the static lists otherwise keep the
	 * previous video's entries.
	 */
	public static void clearChapters()
	{
		CDVideoViewActivity.chapterTitles.clear();
		CDVideoViewActivity.chapterStartTimes.clear();
		CDVideoViewActivity.chapterDurations.clear();
	}
	
	/**
	 * Times arrive in seconds and are stored in milliseconds, e.g. 90 becomes 90000; add chapters
	 * in ascending start order.
	 */
	public static void addChapter(String inTitle, int inStartTime, int inDuration)
	{
		CDVideoViewActivity.chapterTitles.add(inTitle);
		CDVideoViewActivity.chapterStartTimes.add(inStartTime * 1000);
		CDVideoViewActivity.chapterDurations.add(inDuration * 1000);
	}
	
	/**
	 * extras must hold url, startAt in seconds, progressTitle and progressLoadingMsg; the action
	 * set here is the one onStart checks.
	 */
	public static void playVideo(Activity parentActivity, Bundle extras)
	{
		Intent intent = new Intent(parentActivity,CDVideoViewActivity.class);
		intent.setAction(ACTION_PLAY);
		intent.putExtra(EXTRAS, extras);
		parentActivity.startActivity(intent);
	}
	
}
