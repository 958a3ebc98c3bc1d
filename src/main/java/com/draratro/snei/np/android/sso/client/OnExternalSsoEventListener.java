package com.draratro.snei.np.android.sso.client;

import android.os.Bundle;

/**
 * Told of events that happen outside the caller's own calls (another app signed the account out,
 * or this instance was invalidated).
 */
public interface OnExternalSsoEventListener {
    void onExternalSsoEvent(SsoClientManager.SsoEventType eventType, Bundle extras);
}
