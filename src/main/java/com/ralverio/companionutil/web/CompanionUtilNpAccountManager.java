package com.ralverio.companionutil.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoType;

import java.util.HashSet;
import java.util.Set;

/**
 * Class for handling accounts of NP.
 * <p>
 * It detects account changes and notifies the caller of them.<br>
 * 
 * <p>
 * To use this class, do the followings:
 * <p>
 * <ol>
 * <li>Initialize this class by calling {@link #initialize(int)} </li>
 * <li>Receive the events under the {@link CompanionUtilNpAccountManager.EventType}</li>
 * <li>Terminate this class by calling {@link #terminate()}</li>
 * </ol>
 * <br>
 * The caller registers {@link ICompanionUtilNpAccountManagerCallback} to let it process the callbacks events.
 */
public class CompanionUtilNpAccountManager {
	
    /** Tag for logging */
    private static final String TAG = CompanionUtilNpAccountManager.class.getSimpleName();
    
	/**
	 * Use the web browser for SSO.
	 */
	public static final int USE_SSO_TYPE_WEB_BROWSER = 0;
	
	/**
	 * Use SSO Service. To use this, please use PlayStation
	 * Application(Android) or the sample of PlayStation Application
	 */
	public static final int USE_SSO_TYPE_SSO_SERVICE = 1;
	
	/** PlayStation App package name */
	private static final String PSAPP = "com.scee.psxandroid";
	
	/** PlayStation App package name for developer. */
	private static final String PSAPP_DEV = "com.ralverio.systemcompanionappsample";
	
	private static CompanionUtilNpAccountManager.NpSsoClientAttribute mNpSsoClientAttribute = null;
	
    /**
     * SsoClientAttribute of SNEI-NP-SSO-Api.
     * In the case of isDebug() is true, the given package name and the debug
     * signature fingerprint are used instead of the defaults.
     */
    private static final class NpSsoClientAttribute extends SsoClientAttribute{
        
        private static final HashSet<String> mFingerprintSet = new HashSet<String>();

        static {
            // debug sign key
            mFingerprintSet.add("A8A38AB5211111CB448E2A3732C702D32CFB47E0");
        }
        
        private final String mPackageName;
        private final int mEnvironment;
        
        /**
         * constructor. packageName and environment can be set from here.
         * 
         * @param packageName
         * @param environment
         */
        public NpSsoClientAttribute(String packageName, int environment) {
            mPackageName = packageName;
            mEnvironment = environment;
        }
        
        @Override
        public String getPackageName() {
            return isDebug() ? mPackageName : super.getPackageName();
        }
        
        @Override
        public Set<String> getSignatureFingerprintSet() {
            return isDebug() ? mFingerprintSet : super
                    .getSignatureFingerprintSet();
        }
        
        @Override
        public boolean equals(Object o) {
            boolean ret = false;
            if (o != null && o instanceof NpSsoClientAttribute) {
                NpSsoClientAttribute npSsoClientAttribute = (NpSsoClientAttribute) o;
                if (npSsoClientAttribute.getPackageName().equals(getPackageName())
                                && npSsoClientAttribute.getEnvironment() == mEnvironment) {
                    ret = true;
                }
            }
            return ret;
        }
        
        /**
         * get environment of clientAttribute.
         * @return environment code.
         */
        public int getEnvironment() {
            return mEnvironment;
        }
        
        /**
         * get if this NpSsoClientAttribute is debug or not.
         * @return true : is debug, false : is not debug
         */
        public boolean isDebug() {
            if (mPackageName.equals(PSAPP)) {
                return mEnvironment != 0;
            } else if (mPackageName.equals(PSAPP_DEV)) {
                return true;
            } else {
                CompanionUtilLogUtil.w(TAG, "unknwon packageName: " + mPackageName);
                return false;
            }
        }
    }
    
    /**
     * Enumeration of callback-event-types
     */
    public enum EventType {
        
        /** The instance was invalidated and has been updated */
        INSTANCE_INVALIDATED,
        
        /** Current account was signed out */
        ACCOUNT_SIGNED_OUT,
        
         /** Account was added on other application for SSO_SERVICE */
        ACCOUNT_ADDED,
        
        /** Current account was changed on other application for SSO_SERVICE */
        ACCOUNT_CHANGED,
        
        /** Current account was deleted on other application for SSO_SERVICE */
        ACCOUNT_REMOVED,
    }
	
	private OnExternalSsoEventListener mExternalSsoEventListener = new OnExternalSsoEventListener() {
		
		@Override
		public void onExternalSsoEvent(SsoClientManager.SsoEventType type, Bundle bundle) {
		
			CompanionUtilLogUtil.i(TAG, "onSsoEvent type: " + type);
			
			switch (type) {
			case INSTANCE_INVALIDATED:
				updateInstance();
				notifyEvent(EventType.INSTANCE_INVALIDATED, bundle);
				break;
			case ACCOUNT_SIGNED_OUT:
				notifyEvent(EventType.ACCOUNT_SIGNED_OUT, bundle);
				break;
			}
		}
		
	};
	
	private BroadcastReceiver mAccountChangeReceiver = new BroadcastReceiver() {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent != null) {
	            String action = intent.getAction();
	            Bundle extras = intent.getExtras();
	            
	            if (!CompanionUtilOAuthClient.verifyResponseBundle(extras)) {
	                // error
	                return;
	            }
	            final SsoType ssoType = CompanionUtilOAuthClient.INSTANCE.getSsoType();
	            CompanionUtilLogUtil.i(TAG, "onReceive: ssoType = " + ssoType + " action = " + action);
	            if (ssoType == SsoType.SSO_SERVICE) {
	                if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED")) {
	                    onReceivedAccountAdd(context, extras);
	                } else if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED")) {
	                    onReceivedAccountChange(context, extras);
	                } else if (action.equals("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED")) {
	                    onReceivedAccountRemoval(context, extras);
	                }
	            }
	        }
	    }
	    
	    private void onReceivedAccountAdd(Context context, Bundle bundle) {
	        CompanionUtilLogUtil.w(TAG, "onReceivedAccountAdd");
	        notifyEvent(EventType.ACCOUNT_ADDED, bundle);
	    }
	    
	    private void onReceivedAccountChange(Context context, Bundle bundle) {
	        CompanionUtilLogUtil.w(TAG, "onReceivedAccountChange");
	        notifyEvent(EventType.ACCOUNT_CHANGED, bundle);
	    }
	    
	    private void onReceivedAccountRemoval(Context context, Bundle bundle) {
	        CompanionUtilLogUtil.w(TAG, "onReceivedAccountRemoval");
	        notifyEvent(EventType.ACCOUNT_REMOVED, bundle);
	    }
	};
    
    private Context mContext;
    private ICompanionUtilNpAccountManagerCallback mCallback;
    
    /**
     * Constructor
     * 
     * @param context
     * @param callback receives the account events
     */
    public CompanionUtilNpAccountManager(Context context, ICompanionUtilNpAccountManagerCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Initialization process of this class.
     * Execute this method before using this class.
     * This method calls {@link CompanionUtilOAuthClient#initialize(Context, OnExternalSsoEventListener, Handler, int)}.
     * 
     * @param useSsoTypes Specify one of the following modes;<br>
     * <code>USE_SSO_TYPE_WEB_BROWSER</code>: WEB browser mode. 
     * <code>USE_SSO_TYPE_SSO_SERVICE</code>: SSO service mode.
     */
    public void initialize(int useSsoTypes){
        CompanionUtilOAuthClient.INSTANCE.initialize(mContext, mExternalSsoEventListener, null, useSsoTypes);
        registerAccountChangeReceiver();
    }
    
    /**
     * Change SSO Type
     * 
     * This method calls {@link CompanionUtilOAuthClient#changeSsoTypes(int)}.
     * @param useSsoTypes SSO type
     */
    public void changeSsoType(int useSsoTypes) {
        CompanionUtilOAuthClient.INSTANCE.changeSsoTypes(useSsoTypes);
    }
    
    /**
     * Terminate this class. 
     * Execute this method at the last of process.
     * This method calls {@link CompanionUtilOAuthClient#terminate()}.
     */
    public void terminate(){
        CompanionUtilOAuthClient.INSTANCE.terminate();
        unregisterAccountChangeReceiver();
    }
    
    /**
     * Update OAuth client instance.
     * This method calls {@link CompanionUtilOAuthClient#updateInstance()}.
     */
    private static void updateInstance() {
        CompanionUtilOAuthClient.INSTANCE.updateInstance();
    }
    
    private void registerAccountChangeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED");
        filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
        filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED");
        mContext.registerReceiver(mAccountChangeReceiver, filter, null, null);
    }
    
    private void unregisterAccountChangeReceiver() {
        mContext.unregisterReceiver(mAccountChangeReceiver);
    }
    
    /**
     * set package name for SsoConfiguration.
     * 
     * com.scee.psxandroid : PlayStation App for consumer(Production)
     * com.ralverio.systemcompanionappsample : PlayStation App debug
     * 
     * @param context
     * @param environment environment code
     * 
     */
    public static void setConfigAttribute(Context context, int environment) {
        String packageName = context.getPackageName();
        String ssoServiceAppPackageName;
        if(packageName.equals(PSAPP) || packageName.equals(PSAPP_DEV)) {
            ssoServiceAppPackageName = packageName;
        } else {
            if (environment == 0) {
                ssoServiceAppPackageName = PSAPP;
            } else if (environment == 1) {
                ssoServiceAppPackageName = PSAPP_DEV;
            } else {
                ssoServiceAppPackageName = PSAPP;
            }
        }
        NpSsoClientAttribute npSsoClientAttribute = new NpSsoClientAttribute(ssoServiceAppPackageName, environment);
        if(npSsoClientAttribute.equals(mNpSsoClientAttribute)) {
            return;
        }
        mNpSsoClientAttribute = npSsoClientAttribute;
        SsoClientConfiguration.setAttribute(mNpSsoClientAttribute);
        if(mNpSsoClientAttribute.isDebug()) {
            updateInstance();
        }
    }
    
    private void showToast(EventType event) {
    }
    
    private void notifyEvent(EventType event, Bundle bundle) {
        showToast(event);
        mCallback.handleEvent(event, bundle);
    }
    
}
