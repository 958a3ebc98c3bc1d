/*
 * Connects an Android activity to Google Play Games (with the Google+ API) and passes results to
 * native code as numbered callbacks through CDAndroidNativeCalls. The host activity must call
 * onCreate first, since it sets the activity and the persisted silent-login flag that everything
 * else reads. initGlue then builds the client, and the lifecycle hooks and onActivityResult must
 * be forwarded from the activity. Sign-in runs through signIn, onConnectionFailed and
 * onActivityResult, which share the last failed ConnectionResult and the silent-login flag. Most
 * game calls are posted to the UI thread and skip silently unless the client is connected.
 */
package com.dorralio.mynba2k16;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.Plus;

/**
 * Passes itself as both the connection and the failure listener of the client it builds in
 * initGlue, so onConnected, onConnectionSuspended and onConnectionFailed report on that one
 * client.
 */
public class CDGooglePlusGlue
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = CDGooglePlusGlue.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Preference key inside the private preferences file named TAG; with getSimpleName this
     * becomes "CDGooglePlusGlue_GooglePlus_Silent".
     */
    private static final String ALLOW_SILENT = TAG + "_GooglePlus_Silent";

    /**
     * Request codes that onActivityResult uses to tell sign-in resolution flows apart from the
     * leaderboard and achievement screens.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 26142;
    private static final int REQUEST_CODE_GPLUS_INTENT = 26143;

    private Activity mActivity = null;
    private GoogleApiClient mGoogleAPIClient = null;

    /**
     * Last failed connection result, or null when there is no pending failure; signIn reads it to
     * choose between connecting and relaunching the resolution.
     */
    private ConnectionResult mConnectionResult;
    /**
     * Whether connects may start without the user asking; persisted under ALLOW_SILENT, turned off
     * by a cancelled resolution and turned back on by an interactive signIn.
     */
    private boolean mAllowSilentLogins = true;

    public void onCreate(Activity activity, Bundle savedState)
    {
        mActivity = activity;
    // Check shared preferences for allowing automatic silent logins.  If this is the first
    // time they have played the game, set it up for them.
        SharedPreferences GPlusSettings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // On first run the key is written as true, so later launches always read a stored value;
        // commit writes synchronously before onCreate returns.
        if (GPlusSettings.contains(ALLOW_SILENT))
        {
            mAllowSilentLogins = GPlusSettings.getBoolean(ALLOW_SILENT, true);
        }
        else
        {
            mAllowSilentLogins = true;
            SharedPreferences.Editor e = GPlusSettings.edit();
            e.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
            e.commit();
        }
    }

    public void onStart()
    {
        // Connects automatically only when a client exists and silent logins are allowed; after
        // the user cancels a resolution, only signIn(false) connects again.
        if (mGoogleAPIClient != null && mAllowSilentLogins)
        {
            try
            {
                mGoogleAPIClient.connect();
            }
            catch(Exception e)
            {
                Log.e(TAG, "Error in onStart()");
                Log.e(TAG, "Error: " + e.toString());
                Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                // On any failure the client is disconnected to return it to a known state; each
                // catch block in this class does the same.
                if(mGoogleAPIClient != null)
                { mGoogleAPIClient.disconnect(); }
            }
        }
    }

    public void onStop()
    {
        // Disconnects only a connected client; an attempt still in progress is left alone because
        // isConnected reports false for it.
        if(isConnected())
        {
            try
            {
                mGoogleAPIClient.disconnect();
            }
            catch(Exception e)
            {
                Log.e(TAG, "Error in onStop()");
                Log.e(TAG, "Error: " + e.toString());
                Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                if(mGoogleAPIClient != null)
                { mGoogleAPIClient.disconnect(); }
            }
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent)
    {
        // Only the two request codes this class passes to startResolutionForResult and
        // startActivityForResult are handled; results for other codes are ignored.
        if (requestCode == REQUEST_CODE_RESOLVE_ERR)
        {
            switch (responseCode)
            {
                case Activity.RESULT_OK:
                    Log.d(TAG, "onActivityResult(): Connecting!");
                    // The stored failure is cleared before reconnecting so a new failure is
                    // recorded fresh and signIn does not relaunch the old resolution.
                    mConnectionResult=null;
                    if (mGoogleAPIClient != null && mAllowSilentLogins)
                    { mGoogleAPIClient.connect(); }
                    break;

                // Cancelling the sign-in resolution persists silent logins as off, so onStart
                // stops connecting, and reports id 51 true to native code.
                case Activity.RESULT_CANCELED:
                    Log.d(TAG, "onActivityResult(): Canceled Google+ login");
                    SharedPreferences GPlusSettings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                    mAllowSilentLogins = false;
                    SharedPreferences.Editor e = GPlusSettings.edit();
                    e.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
                    e.commit();
                    CDAndroidNativeCalls.deliverBoolean(51, true);
                    mConnectionResult=null;
                    break;

                // Only disconnects; nothing reconnects here, so a later signIn or onStart has to
                // connect again.
                case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
                    Log.d(TAG, "onActivityResult(): RESULT_RECONNECT_REQUIRED");
                    if(mGoogleAPIClient != null)
                    { mGoogleAPIClient.disconnect(); }
                    break;

                // Both codes report id 39 with the text "Code:" followed by the response code, the
                // same id onConnectionFailed uses for failures it cannot resolve.
                case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                    Log.e(TAG, "onActivityResult(): Sign-in failed response code = " + responseCode);
                    CDAndroidNativeCalls.deliverString(39, "Code:" + responseCode);
                    break;

                default:
                    Log.e(TAG, "onActivityResult(): Unknown response code! responseCode = " + responseCode);
                    break;
            }
        }
        else if(requestCode == REQUEST_CODE_GPLUS_INTENT)
        {
            // Only a reconnect-required result from the game screens is handled; an ordinary close
            // of those screens does nothing.
            switch (responseCode)
            {
                case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
                    // The player signed out inside a game screen, so the client is dropped and
                    // native code gets id 50 true, the same id that signOut reports on.
                    Log.e(TAG, "onActivityResult(): Player signed out in Google dialogs");
                    if(mGoogleAPIClient != null)
                    { mGoogleAPIClient.disconnect(); }

                    CDAndroidNativeCalls.deliverBoolean(50, true);
                    break;
            }
        }
    }

    public void initGlue()
    {
        // With Play services unusable, the platform error dialog (if the error has one) is shown and
        // no client is built, so every other method sees a null client and does nothing.
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);

        if (errorCode != ConnectionResult.SUCCESS)
        {
            // Passes request code 0, so closing this dialog does not come back through
            // onActivityResult with either of this class's request codes.
            android.app.Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(mActivity, errorCode, 0);
            if (errorDialog != null) { errorDialog.show(); }
        }
        else
        {
            // The activity given to onCreate must be a NoFModBoot or this cast throws; its current
            // view anchors the Games popups.
            NoFModBoot bootActivity = (NoFModBoot) mActivity;

            // Adds both the Plus and Games APIs with their scopes; building does not connect, so
            // the first connect comes from onStart or signIn.
            mGoogleAPIClient = new GoogleApiClient.Builder(mActivity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Plus.API).addApi(Games.API).addScope(Games.SCOPE_GAMES).addScope(Plus.SCOPE_PLUS_LOGIN)
                    .setViewForPopups( bootActivity.getCurrentView() )
                    .build();
        }
    }

    /**
     * Returns true when a connect, reconnect or resolution was started and false when nothing was
     * tried. For example, signIn(true) after a cancelled login returns false without touching the
     * client, while signIn(false) first turns silent logins back on.
     */
    public boolean signIn(boolean silent)
    {
        boolean ret = false;

        if(!silent)
        {
        // If user wants an interactive signIn, let's go ahead and set things to allow silent sign-ins in the future
            if(mAllowSilentLogins == false)
            {
                SharedPreferences GPlusSettings = mActivity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                mAllowSilentLogins = true;
                SharedPreferences.Editor e = GPlusSettings.edit();
                e.putBoolean(ALLOW_SILENT, mAllowSilentLogins);
                e.commit();
            }
        }

        // This reduces to "not silent, or silent logins allowed"; because of the block above, an
        // interactive call always passes.
        if( (!silent) || (silent && mAllowSilentLogins) )
        {
            if(mGoogleAPIClient != null)
            {
                // With no pending failure, a connected client is reconnected and an unconnected
                // one is connected.
                if (mConnectionResult == null)
                {
                    ret = true;
                    if (mGoogleAPIClient.isConnected())
                    {
                        try
                        { mGoogleAPIClient.reconnect(); }
                        catch(Exception e)
                        {
                            Log.e(TAG, "Error in signIn()");
                            Log.e(TAG, "Error: " + e.toString());
                            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                            if(mGoogleAPIClient != null)
                            { mGoogleAPIClient.disconnect(); }
                        }
                    }
                    else
                    {
                        try
                        { mGoogleAPIClient.connect(); }
                        catch(Exception e)
                        {
                            Log.e(TAG, "Error in signIn()");
                            Log.e(TAG, "Error: " + e.toString());
                            Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                            if(mGoogleAPIClient != null)
                            { mGoogleAPIClient.disconnect(); }
                        }
                    }
                }
                else if (mConnectionResult.hasResolution())
                {
                    // Only a stored failure that has a resolution starts that resolution; one
                    // without a resolution leaves ret false and does nothing.
                    ret = true;
                    try
                    {
                        mConnectionResult.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
                    }
                    catch (IntentSender.SendIntentException e)
                    {
                        // If the resolution intent cannot be sent, the failure is dropped and a
                        // plain connect is tried, and signIn still returns true.
                        mConnectionResult = null;
                        mGoogleAPIClient.connect();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Posted to the UI thread and done only when connected; native code gets id 50 with the
     * result's success flag. The client is not disconnected and the silent-login flag is not
     * changed here.
     */
    public void signOut()
    {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (isConnected()) {
                    try {
                        Games.signOut(mGoogleAPIClient).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status results) {
                                CDAndroidNativeCalls.deliverBoolean(50, results.isSuccess());
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, "Error in signOut()");
                        Log.e(TAG, "Error: " + e.toString());
                        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                        if (mGoogleAPIClient != null) {
                            mGoogleAPIClient.disconnect();
                        }
                    }

                }
            }
        });
    }

    /**
     * Returns SERVICE_INVALID before onCreate has set the activity; otherwise it returns the
     * platform's status code.
     */
    public int isGooglePlayServicesAvailable()
    {
        int ret = ConnectionResult.SERVICE_INVALID;
        if(mActivity != null) {
            ret = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity);
        }
        return ret;
    }

    /**
     * Returns false when no client exists or the check throws; in the throwing case the client is
     * also disconnected. Every game call uses this check before touching the client.
     */
    public boolean isConnected()
    {
        boolean ret = false;
        if(mGoogleAPIClient != null)
        {
            try
            { ret = mGoogleAPIClient.isConnected(); }
            catch(Exception e)
            {
                Log.e(TAG, "Error in isConnected()");
                Log.e(TAG, "Error: " + e.toString());
                Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                if(mGoogleAPIClient != null)
                { mGoogleAPIClient.disconnect(); }
            }
        }
        return ret;
    }


    /**
     * Mirrors isConnected but reports an attempt that is still in progress.
     */
    public boolean isConnecting()
    {
        boolean ret = false;
        if(mGoogleAPIClient != null)
        {
            try
            { ret = mGoogleAPIClient.isConnecting(); }
            catch(Exception e)
            {
                Log.e(TAG, "Error in isConnecting()");
                Log.e(TAG, "Error: " + e.toString());
                Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                if(mGoogleAPIClient != null)
                { mGoogleAPIClient.disconnect(); }
            }
        }
        return ret;
    }

    /**
     * Returns an empty Bundle for a null player, so callers can always send the result. The image
     * URL keys are present only when the matching has flag is true.
     */
    public Bundle bundlePlayerInfo(Player currentPlayer)
    {
        Bundle playerInfo = new Bundle();
        if (currentPlayer != null)
        {
        // Only bother if we actually have a currentPlayer
            playerInfo.putString("displayName", currentPlayer.getDisplayName());
            playerInfo.putString("playerId", currentPlayer.getPlayerId());
            playerInfo.putBoolean("hasIconImage", currentPlayer.hasIconImage());
            if (currentPlayer.hasIconImage())
            {   playerInfo.putString("iconImageURL", currentPlayer.getIconImageUri().toString() ); }
            playerInfo.putBoolean("hasHiResImage", currentPlayer.hasHiResImage());
            if (currentPlayer.hasHiResImage())
            {   playerInfo.putString("hiResImageURL", currentPlayer.getHiResImageUri().toString() ); }
        }
        return playerInfo;
    }

    public void loadAchievements(boolean forceReload)
    {
        // Unlike the other game calls, this is not posted to the UI thread; the load request is
        // made on the caller's thread.
        if (isConnected())
        {
            try
            {
                // Each achievement goes to native code as id 40, then id 41 marks the end of the
                // list.
                Games.Achievements.load(mGoogleAPIClient, forceReload).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(Achievements.LoadAchievementsResult results)
                    {
                        AchievementBuffer buffer = results.getAchievements();
                        for (Achievement ach : buffer)
                        {
                            if(ach != null)
                            {
                                Bundle achievementInfo = new Bundle();
                                achievementInfo.putString("name", ach.getName());
                                achievementInfo.putString("id", ach.getAchievementId());
                                achievementInfo.putInt("state", ach.getState());
                                achievementInfo.putInt("type", ach.getType());

                                // Step counts are added only for incremental achievements, so
                                // native code must check "type" before reading "currentSteps" or
                                // "totalSteps".
                                if(ach.getType() == Achievement.TYPE_INCREMENTAL)
                                {
                                    achievementInfo.putInt("currentSteps", ach.getCurrentSteps());
                                    achievementInfo.putInt("totalSteps", ach.getTotalSteps() );
                                }

                                CDAndroidNativeCalls.deliverObject(40, achievementInfo);
                            }
                        }
                        // The buffer is closed once every entry has been copied into a Bundle, and
                        // before the end marker is sent.
                        buffer.close();

                        CDAndroidNativeCalls.deliverLong(41, 0);
                    }
                });
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error in loadAchievements()");
                Log.e(TAG, "Error: " + e.toString());
                Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                if(mGoogleAPIClient != null)
                { mGoogleAPIClient.disconnect(); }
            }
        }
    }

    /**
     * Submits without waiting and ignores the result, so native code is told nothing about success
     * or failure.
     */
    public void submitLeaderboardScore(final String leaderboardId, final long score)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (isConnected()) {
                    try
                    {
                        Games.Leaderboards.submitScoreImmediate(mGoogleAPIClient, leaderboardId, score).setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>()
                        {
                            @Override
                            public void onResult(Leaderboards.SubmitScoreResult result) {
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Error in submitLeaderboardScore()");
                        Log.e(TAG, "Error: " + e.toString());
                        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                        if (mGoogleAPIClient != null)
                        {
                            mGoogleAPIClient.disconnect();
                        }
                    }
                }
            }
        });
    }

    /**
     * After the increment call returns, native code gets id 42 with the achievement id; the
     * callback does not check the result's status, so id 42 arrives on failures too.
     */
    public void incrementAchievement(final String achievementId, int numSteps)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (isConnected())
                {
                    try
                    {
                        Games.Achievements.incrementImmediate(mGoogleAPIClient, achievementId, numSteps).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>()
                        {
                            @Override
                            public void onResult(Achievements.UpdateAchievementResult updateAchievementResult)
                            {
                                CDAndroidNativeCalls.deliverString(42, achievementId);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Error in incrementAchievement()");
                        Log.e(TAG, "Error: " + e.toString());
                        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                        if (mGoogleAPIClient != null)
                        {
                            mGoogleAPIClient.disconnect();
                        }
                    }
                }
            }
        });
    }

    /**
     * Same flow as incrementAchievement: id 42 with the achievement id is sent whatever the unlock
     * result's status.
     */
    public void unlockAchievement(final String achievementId)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (isConnected())
                {
                    try
                    {
                        Games.Achievements.unlockImmediate(mGoogleAPIClient, achievementId).setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>()
                        {

                            @Override
                            public void onResult(Achievements.UpdateAchievementResult updateAchievementResult)
                            {
                                CDAndroidNativeCalls.deliverString(42, achievementId);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Error in unlockAchievement()");
                        Log.e(TAG, "Error: " + e.toString());
                        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                        if (mGoogleAPIClient != null) {
                            mGoogleAPIClient.disconnect();
                        }
                    }
                }
            }
        });
    }

    /**
     * Launched with REQUEST_CODE_GPLUS_INTENT so that signing out inside the Games screen reaches
     * onActivityResult and is reported as id 50.
     */
    public void showLeaderboards()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (isConnected())
                {
                    try
                    {
                        Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(mGoogleAPIClient);
                        mActivity.startActivityForResult(intent, REQUEST_CODE_GPLUS_INTENT);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Error in showLeaderboards()");
                        Log.e(TAG, "Error: " + e.toString());
                        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                        if (mGoogleAPIClient != null) {
                            mGoogleAPIClient.disconnect();
                        }
                    }
                }
            }
        });
    }

    /**
     * Same as showLeaderboards but opens the single leaderboard named by leaderboardId.
     */
    public void showLeaderboard(final String leaderboardId)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (isConnected())
                {
                    try
                    {
                        Intent intent = Games.Leaderboards.getLeaderboardIntent(mGoogleAPIClient, leaderboardId);
                        mActivity.startActivityForResult(intent, REQUEST_CODE_GPLUS_INTENT);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Error in showLeaderboard()");
                        Log.e(TAG, "Error: " + e.toString());
                        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                        if (mGoogleAPIClient != null)
                        {
                            mGoogleAPIClient.disconnect();
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens the achievements screen under the same request code, so a sign-out inside it is
     * handled the same way.
     */
    public void showAchievements()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (isConnected())
                {
                    try
                    {
                        Intent intent = Games.Achievements.getAchievementsIntent(mGoogleAPIClient);
                        mActivity.startActivityForResult(intent, REQUEST_CODE_GPLUS_INTENT);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Error in showAchievements()");
                        Log.e(TAG, "Error: " + e.toString());
                        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                        if (mGoogleAPIClient != null)
                        {
                            mGoogleAPIClient.disconnect();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends each loaded player as an id 43 bundle, then id 44 true as the end marker; when not
     * connected, id 44 false is sent at once. If the request throws, the client is disconnected
     * and no id 44 is sent.
     */
    public void loadInvitablePlayers()
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (isConnected())
                {
                    try
                    {
                        // Asks for a page of 25 players and passes false for forceReload.
                        Games.Players.loadInvitablePlayers(mGoogleAPIClient, 25, false).setResultCallback(new ResultCallback<Players.LoadPlayersResult>() {
                            @Override
                            public void onResult(Players.LoadPlayersResult loadPlayersResult)
                            {
                                PlayerBuffer playerBuffer = loadPlayersResult.getPlayers();
                                for (Player player : playerBuffer)
                                {
                                    CDAndroidNativeCalls.deliverObject(43, bundlePlayerInfo(player));
                                }

                                playerBuffer.getCount();
                                // Closed after every player has been turned into a Bundle and
                                // before the end marker.
                                playerBuffer.close();

                                CDAndroidNativeCalls.deliverBoolean(44, true);
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Error in loadInvitablePlayers()");
                        Log.e(TAG, "Error: " + e.toString());
                        Log.e(TAG, "Stack Trace: " + Log.getStackTraceString(e));
                        if (mGoogleAPIClient != null)
                        {
                            mGoogleAPIClient.disconnect();
                        }
                    }
                }
                else
                {
                    CDAndroidNativeCalls.deliverBoolean(44, false);
                }
            }
        });
    }

    ///
    /// Implement GoogleApiClient.OnConnectionFailedListener
    ///

    public void onConnectionFailed(ConnectionResult result)
    {
        // A null result reports id 39 with an empty string and is then stored as a null failure,
        // which signIn treats as no failure.
        if(result == null)
        {
            Log.e(TAG, "CDGooglePlusGlue.onConnectionFailed(null)");
            CDAndroidNativeCalls.deliverString(39, "");
        }
        else
        {
            Log.e(TAG, "CDGooglePlusGlue.onConnectionFailed(" + result.toString() + ")");
            // A resolvable failure starts the resolution activity right away, even during a silent
            // connect from onStart; its outcome comes back to onActivityResult under
            // REQUEST_CODE_RESOLVE_ERR.
            if (result.hasResolution())
            {
                try
                {
                    result.startResolutionForResult(mActivity, REQUEST_CODE_RESOLVE_ERR);
                }
                catch (IntentSender.SendIntentException e)
                {
                    // If the resolution cannot be launched, the client retries a connect only when
                    // silent logins are allowed.
                    if (mGoogleAPIClient != null && mAllowSilentLogins)
                    {
                        mGoogleAPIClient.connect();
                    }
                }
            }
            else
            {
                // A failure with no resolution reports id 39 with the result's text, the same id
                // that failed sign-in response codes use.
                CDAndroidNativeCalls.deliverString(39, result.toString());
            }
        }
        // Stored after any resolution has started, so the next signIn sees a non-null result and
        // relaunches its resolution instead of connecting; a result without a resolution leaves
        // signIn returning false until the field is cleared by a RESULT_OK or RESULT_CANCELED
        // activity result or by a connect that succeeds.
        mConnectionResult = result;
    }

    ///
    /// Implement GoogleApiClient.ConnectionCallbacks
    ///

    public void onConnected(Bundle connectionHint)
    {
        // A successful connect clears any stored failure so the next signIn connects normally
        // instead of relaunching a resolution.
        mConnectionResult = null;
        if (mGoogleAPIClient != null)
        {
            Games.Players.getCurrentPlayerId(mGoogleAPIClient);
            Log.d(TAG, "onConnected()");
            // Native code gets id 37 with the current player's info, or an empty Bundle if no
            // current player is returned.
            CDAndroidNativeCalls.deliverObject(37, bundlePlayerInfo( Games.Players.getCurrentPlayer(mGoogleAPIClient) ));
        }
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        Log.d(TAG, "onConnectionSuspended()");
        // Only reports id 38 true to native code; nothing here reconnects or clears state.
        CDAndroidNativeCalls.deliverBoolean(38, true);
    }
}
