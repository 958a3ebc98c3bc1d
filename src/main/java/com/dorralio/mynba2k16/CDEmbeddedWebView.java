/*
 * Shows a web page in a fragment placed over a rectangle of the host activity's screen, and
 * reports its navigation state to native code. openEmbeddedWebBrowser first closes any open
 * instance. It then picks a ViewGroup id from the activity's current view and adds a new fragment
 * whose arguments carry the url and rectangle. onCreateView builds the WebView and keeps it hidden
 * until the first page finishes. Static fields hold the one tracked fragment and its activity,
 * guarded by mLock, and close and go-back hop to the UI thread before touching them.
 */
package com.dorralio.mynba2k16;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class CDEmbeddedWebView extends Fragment {
    private static final String TAG = "CDEmbeddedWebView";
    
    /**
     * The one fragment currently tracked, or null. Each open replaces it and each close clears it,
     * always under mLock.
     */
    private static CDEmbeddedWebView mEmbeddedWebView = null;
    /**
     * Activity whose fragment manager added the fragment. It is set by each open call, and close
     * and go-back post their work to it.
     */
    private static NoFModBoot mParentActivity = null;
    /**
     * Event kinds passed as the first argument of CDAndroidNativeCalls.onEmbeddedBrowserEvent.
     */
    private static int EBROWSER_REDIRECT = 0, EBROWSER_CLOSED = 1;
    /**
     * Guards both static fields, since open runs on the caller's thread while close and go-back
     * touch them from posted UI-thread runnables.
     */
    private static Object mLock = new Object();
    private RelativeLayout mLayout = null;
    private WebView mWebView = null;
    
    private class CDWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link navigation is handed to native code with the target url, and the page
            // loads here only when it answers true. Returning true in every case stops WebView
            // from loading the url by itself, so a false answer leaves the current page showing.
            if (CDAndroidNativeCalls.onEmbeddedBrowserEvent(EBROWSER_REDIRECT, url) ) {
                // We've been told that the url should be loaded internally.
                view.loadUrl(url);
            }
            return true;
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            
            Bundle b = new Bundle();
            // At each page start, sends whether the WebView has back history as 1 or 0 under id
            // 55.
            b.putInt("canGoBack", (mWebView.canGoBack() ) ? 1 : 0);
            CDAndroidNativeCalls.deliverBundle(55, b);
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            // Page has completely loaded, make the webview visible and send the ready event.
            super.onPageFinished(view, url);
            mLayout.setVisibility(View.VISIBLE);
            
            Bundle b = new Bundle();
            // Uses the same id 55 as onPageStarted but adds isOpen=1; closeEmbeddedWebBrowser
            // later sends isOpen=0 under that id.
            b.putInt("canGoBack", (mWebView.canGoBack() ) ? 1 : 0);
            b.putInt("isOpen", 1);
            CDAndroidNativeCalls.deliverBundle(55, b);
        }
    }
    
    /**
     * Does nothing until onCreateView has created the WebView.
     */
    public void goBack() {
        if (mWebView != null)
            mWebView.goBack();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Expects the arguments bundle set in openEmbeddedWebBrowser, which supplies the url and
        // the rectangle in the container's pixel coordinates.
        mWebView = new WebView(getActivity() );
       
        Bundle bundle = getArguments();
        String url = bundle.getString("param_url"); 
        
        // Pull the area into which the web view is to be displayed into the
        // embedded web view.
        final int posX = bundle.getInt("posX", -1);
        final int posY = bundle.getInt("posY", -1);
        final int width = bundle.getInt("width", -1);
        final int height = bundle.getInt("height", -1);
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new CDWebViewClient());
        mWebView.loadUrl(url);

        // Place the webview inside the container by turning the requested area into margins.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = posX;
        lp.topMargin = posY;
        // The right and bottom margins are whatever is left of the container after the rectangle.
        // For example, a container 1080 wide with posX 100 and width 600 gives rightMargin 1080 -
        // 700 = 380, so the MATCH_PARENT view spans exactly 600 pixels.
        lp.rightMargin = container.getWidth() - (posX + width);
        lp.bottomMargin = container.getHeight() - (posY + height);
        
        mLayout = new RelativeLayout(getActivity() ); 
        mLayout.addView(mWebView, lp);
        
        // Make the layout invisible until we have finished loading. This avoids drag-down/flicker, etc.
        mLayout.setVisibility(View.GONE);
        return mLayout;
    }
    
    /**
     * Returns true without showing anything when the activity is not a NoFModBoot. Returns false
     * when neither the current view nor its parent is a ViewGroup to host the fragment. Otherwise
     * it queues the fragment add and returns true.
     */
    public static boolean openEmbeddedWebBrowser(Activity parentActivity, String url, int posX, int posY, int width, int height) {
        if ( !(parentActivity instanceof NoFModBoot) ) {
            // We have a very specific Activity class we expect as input.
            return true;
        }

        NoFModBoot fragParentActivity = (NoFModBoot) parentActivity;
        synchronized(mLock) {
            mParentActivity = fragParentActivity;
            // Any fragment already open is removed before the new one is added, so at most one is
            // tracked at a time.
            internalCloseEmbeddedWebBrowser();
        }
        
        // The fragment needs a container id, so a non-group view falls back to its parent.
        View parentView = fragParentActivity.getCurrentView();
        int parentViewId = 0;
        if (parentView instanceof ViewGroup) {
            // Use the current view if its a viewgroup.
            parentViewId = parentView.getId();
        } else {
            // Use its parent view if that viewgroup is a viewgroup.
            parentView = (View) parentView.getParent();
            if (parentView instanceof ViewGroup)
                parentViewId = parentView.getId();
            else {
                Log.d(TAG, "openEmbeddedWebBrowser() - no current view or its parent is a viewgroup");
                return false;
            }
        }
        
        FragmentManager fragMan = fragParentActivity.getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMan.beginTransaction();
        
        CDEmbeddedWebView embeddedWebView = new CDEmbeddedWebView();
        Bundle b = new Bundle();
        b.putString("param_url", url);
        b.putInt("posX", posX);
        b.putInt("posY", posY);
        b.putInt("width", width);
        b.putInt("height", height);
        
        embeddedWebView.setArguments(b);
        // commit is asynchronous, so onCreateView runs later on the UI thread, after this method
        // has returned.
        fragTrans.add(parentViewId, embeddedWebView);
        fragTrans.commit();
        
        // Published after commit, so a close or go-back arriving before this line still sees the
        // previous null value.
        synchronized(mLock) { mEmbeddedWebView = embeddedWebView; }
        return true;
    }
    
    /**
     * Callers hold mLock. It returns quietly when nothing was opened, and otherwise removes the
     * tracked fragment and clears the reference, so a second close does nothing.
     */
    private static void internalCloseEmbeddedWebBrowser() {
        if (mParentActivity == null)
            return; 
        
        if (mEmbeddedWebView == null)
            return;
        
        FragmentManager fragMan = mParentActivity.getSupportFragmentManager();
        FragmentTransaction fragTrans = fragMan.beginTransaction();
        fragTrans.remove(mEmbeddedWebView);
        fragTrans.commit();
        
        mEmbeddedWebView = null;
    }
    
    public static void closeEmbeddedWebBrowser() {
        synchronized(mLock) { 
            if (mParentActivity == null)
                return;
            
            // The check is repeated inside the posted runnable because the fragment may be closed
            // or replaced between posting and running.
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized(mLock) {
                        if (mEmbeddedWebView == null)
                            return;
                        
                        internalCloseEmbeddedWebBrowser();
                    }
                    
                    // isOpen=0 is sent only after a fragment was actually removed, since the early
                    // return above skips it.
                    Bundle b = new Bundle();
                    b.putInt("isOpen", 0);
                    CDAndroidNativeCalls.deliverBundle(55, b);
                }
            } );
        }
    }
    
    /**
     * Posts a back navigation to the UI thread. It does nothing if no activity or fragment is
     * registered when the code runs.
     */
    public static void embeddedWebBrowserGoBack() {
        synchronized(mLock) { 
            if (mParentActivity != null) { 
                mParentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized(mLock) {
                            if (mEmbeddedWebView != null) {
                                mEmbeddedWebView.goBack();
                            }
                        }
                    }
                } );
            }
        }
    }
}
