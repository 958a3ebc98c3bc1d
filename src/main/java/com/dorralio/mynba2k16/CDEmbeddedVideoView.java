/*
 * Shows one video at a time in a fragment laid over a rectangle of the activity's current view,
 * driven by native code through static methods. createVideo records the NoFModBoot activity,
 * removes any earlier fragment and adds a new one whose arguments are the caller's extras plus the
 * action and rectangle. onCreateView builds a GLVideoView on the shared surface texture, and
 * onStart loads the URL and tells native code the view is open. Playback queries and controls
 * reach the current instance through static fields guarded by mLock, and return defaults while no
 * view exists.
 */
package com.dorralio.mynba2k16;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CDEmbeddedVideoView extends Fragment
{
    private static final String TAG = CDEmbeddedVideoView.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final String ACTION_PLAY = "com.dorralio.mynba2k16.video.PLAY";
    
    // Protects shared instances
    private static Object mLock = new Object();
    
    /**
     * This is read when a view is created, so a texture set later only reaches views created after
     * it.
     */
    private static CDSurfaceTexture mSurfaceTexture = null;
    
    /**
     * Three parallel lists indexed by chapter; addChapter stores start times and durations
     * multiplied by 1000.
     */
    private static List<String> chapterTitles = new ArrayList<String>();
    private static List<Integer> chapterStartTimes = new ArrayList<Integer>();
    private static List<Integer> chapterDurations = new ArrayList<Integer>();
        
    /**
     * mLayout is the layout of the most recently created view; mParentActivity and mInstance are
     * the activity and fragment that the static calls act on.
     */
    private static RelativeLayout mLayout = null;
    private static NoFModBoot mParentActivity = null;
    private static CDEmbeddedVideoView mInstance = null;
    
    private GLVideoView videoView = null;
    private int duration = 0;
    private boolean hasDuration = false;
    private int position = 0;
    
    
    // Required empty constructor
    
    public CDEmbeddedVideoView()
    {

    }
      
    // Internal usage methods
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {  
        Activity parentActivity = getActivity();
        
        videoView = new GLVideoView(parentActivity);
        videoView.setZOrderOnTop(true);
        videoView.setSurfaceTexture(mSurfaceTexture);

        Bundle bundle = this.getArguments();
        
        // A missing argument defaults to -1; createVideo always sets all four.
        int posX = bundle.getInt("posX", -1);
        int posY = bundle.getInt("posY", -1);
        int width = bundle.getInt("width", -1);
        int height = bundle.getInt("height", -1);
        
        RelativeLayout.LayoutParams parentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parentLayoutParams.leftMargin = posX;
        parentLayoutParams.topMargin = posY;
        // MATCH_PARENT with these margins pins the video to the rectangle. Example: in a 1920-wide
        // container with posX 100 and width 800, the right margin is 1920 - 900 = 1020.
        parentLayoutParams.rightMargin = container.getWidth() - (posX + width);
        parentLayoutParams.bottomMargin = container.getHeight() - (posY + height);

        mLayout = new RelativeLayout(getActivity());
        mLayout.addView(videoView, parentLayoutParams);
        
        return mLayout;
    }
    
    // Returns a 0-indexed chapter or -1 to indicate none, or beginning
    private int getCurrentChapter()
    {
        int ret = -1;
        if(videoView != null)
        {
            int position = videoView.getCurrentPosition();
            for(int i=0; i<chapterStartTimes.size(); ++i)
            {
                // The comparison is strict and stops at the first start not yet passed. With
                // starts 0 and 30000, position 12000 gives 0, position 30000 still gives 0, and
                // position 0 gives -1.
                if(position > chapterStartTimes.get(i))
                {
                   ret = i;
                }
                else
                {
                    break;
                }
            }           
        }
        return ret;
    }

    @Override
    public void onStart()
    {
        super.onStart();        
    
       if (videoView != null)
       {
            Bundle bundle = this.getArguments();
            
            String action = bundle.getString("ACTION");
            // Only the play action loads the URL; createVideo always sets the action to
            // ACTION_PLAY.
            if (action.equals(ACTION_PLAY))
            {
                String videoURL = bundle.getString("url");
                int startAt = bundle.getInt("startAt");
                
                videoView.setVideoPath(videoURL);
                // Raises the video layout above its sibling views within its parent.
                mLayout.bringToFront();
                
                bundle = new Bundle();
                bundle.putInt("isOpen", 1);
                CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_VIDEO_VIEW, bundle);
            }
        }
        else
        {
             Log.e(TAG, "DID NOT find videoView");
        }
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {    
        super.onSaveInstanceState(savedInstanceState);
        
        if (savedInstanceState != null)
        {
            // Saves the playback position and pauses; onViewStateRestored seeks back to that
            // position.
            savedInstanceState.putInt("Position", videoView.getCurrentPosition());
            videoView.pause();
        }    
    }
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        
        if (savedInstanceState != null)
        {
            position = savedInstanceState.getInt("Position");
            videoView.seekTo(position);
        }    
    }
    
    private static void internalCloseEmbeddedVideoView()
    {
        // Both callers hold mLock here, since this reads and clears mInstance; commit only queues
        // the removal.
        if(mParentActivity != null && mInstance != null)
        {
            FragmentManager fragMan = mParentActivity.getSupportFragmentManager();
            FragmentTransaction fragTrans = fragMan.beginTransaction();
            fragTrans.remove(mInstance);
            fragTrans.commit();
            mInstance = null;
        }  
    }
    
    // External usage methods
    
    public static void closeEmbeddedVideo()
    {
        synchronized(mLock)
        {
            if(mParentActivity != null)
            {
                // The fragment transaction has to run on the UI thread. Native code is told the
                // view is closed even when no instance existed. Only the video shown now is
                // closed: one created before the UI thread gets here stays.
                final CDEmbeddedVideoView instance = mInstance;
                mParentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized(mLock)
                        {
                            if(mInstance == instance)
                            {
                                internalCloseEmbeddedVideoView();
                            }
                        }

                        Bundle bundle = new Bundle();
                        bundle.putInt("isOpen", 0);
                        CDAndroidNativeCalls.deliverBundle(CDAndroidNativeCalls.ANDROID_DELIVER_EMBEDDED_VIDEO_VIEW, bundle);
                    }
                });
            }
        }

    }
    
    public static void clearChapters()
    {
        chapterTitles.clear();
        chapterStartTimes.clear();
        chapterDurations.clear();
    }
    
    /**
     * Values are stored multiplied by 1000, so addChapter("Intro", 5, 20) stores 5000 and 20000.
     * Chapters must be added in increasing start order, because getCurrentChapter stops at the
     * first start it has not passed.
     */
    public static void addChapter(String inTitle, int inStartTime, int inDuration)
    {
        chapterTitles.add(inTitle);
        chapterStartTimes.add(inStartTime * 1000);
        chapterDurations.add(inDuration * 1000);
    }   
    
    /*
     * Only one video view exists at a time; creating a new one closes
     * the previous one. It is parented to the activity's current view.
     */
    
    public static void createVideo(Activity parentActivity, Bundle extras, int posX, int posY, int width, int height)
    {
        // Anything other than a NoFModBoot is only logged, because the support fragment manager
        // and getCurrentView come from that class.
        if(parentActivity instanceof NoFModBoot)
        {
          NoFModBoot fragParentActivity = (NoFModBoot)parentActivity;
       
          synchronized(mLock)
          {
              mParentActivity = fragParentActivity;
              
              // The old fragment is removed before the new parent is checked, so a create that
              // returns early still leaves no video.
              internalCloseEmbeddedVideoView();
          }
          
          View parentView = fragParentActivity.getCurrentView();
          // A view that is not a ViewGroup cannot host the fragment, so its parent is used
          // instead; creation stops if the parent is not a ViewGroup either.
          if(parentView instanceof ViewGroup == false){
            ViewParent viewParent = parentView.getParent();
            if(viewParent instanceof View)
            {
                parentView = (View)viewParent;
            }
            
            if(viewParent instanceof ViewGroup == false)
            {
                Log.d(TAG, "playVideo() - no current view or its parent is a viewgroup");
                return; 
            }
          }
         
          FragmentManager fragMan = fragParentActivity.getSupportFragmentManager();
          FragmentTransaction fragTrans = fragMan.beginTransaction();
          
          CDEmbeddedVideoView videoFragment = new CDEmbeddedVideoView();
          // This writes into the caller's extras bundle, which then becomes the fragment's
          // arguments.
          extras.putString("ACTION", CDEmbeddedVideoView.ACTION_PLAY);
          extras.putInt("posX", posX);
          extras.putInt("posY", posY);
          extras.putInt("width", width);
          extras.putInt("height", height);
          videoFragment.setArguments(extras);
          
          // commit runs later on the UI thread, so onCreateView and onStart happen after
          // createVideo returns.
          fragTrans.add(parentView.getId(), videoFragment);
          fragTrans.commit();
          
          synchronized(mLock)
          {
              // mInstance is set before the new view exists, so the getters below return defaults
              // until onCreateView has run.
              mInstance = videoFragment;
          }
        }
        else
        {
            Log.d(TAG, "playVideo() - parentActivity isn't a NoFModBoot, this shouldn't be!");
        }
    }
    
    public static void setSurfaceTexture(CDSurfaceTexture surfaceTexture)
    {
        mSurfaceTexture = surfaceTexture;
    }

    // Public properties that defer to videoView for once it's created
    
    public static boolean isPlaying()
    {
        // Without a current fragment or view, the getters return false or -1 and the controls do
        // nothing.
        boolean ret = false;
        synchronized(mLock)
        {
            if(null != mInstance && null != mInstance.videoView)
            {
                ret = mInstance.videoView.isPlaying();
            }
        }
        return ret;
    }
    
    public static int getPosition()
    {
        int ret = -1;
        synchronized(mLock)
        {
            if(null != mInstance && null != mInstance.videoView)
            {
                ret = mInstance.videoView.getCurrentPosition();
            }
        }
        return ret;
    }
    
    public static int getDuration()
    {
        int ret = -1;
        synchronized(mLock)
        {
            if(null != mInstance && null != mInstance.videoView)
            {
                ret = mInstance.videoView.getDuration();
            }
        }
        return ret;
    }

    public static void seek(int positionInMS)
    {
        synchronized(mLock)
        {
            if(null != mInstance && null != mInstance.videoView)
            {
                // The position is in milliseconds, the same unit getPosition returns.
                mInstance.videoView.seekTo(positionInMS);
            }
        }
    }
    
    public static void play()
    {
        synchronized(mLock)
        {
            if(null != mInstance && null != mInstance.videoView)
            {
                mInstance.videoView.start();
            }
        }
    }
    
    public static void pause()
    {
        synchronized(mLock)
        {
            if(null != mInstance && null != mInstance.videoView)
            {
                mInstance.videoView.pause();
            }
        }
    }

   
}
