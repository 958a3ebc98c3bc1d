/*
 * Parcelable holder for an ISsoServiceResponse callback. It lets the callback ride inside a Parcel
 * or Bundle and be called from the other side. Writing stores only the callback's binder, and
 * reading turns that binder back into a callback through asInterface.
 */
package com.draratro.snei.np.android.sso.share.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class SsoServiceResponse implements Parcelable {
    /**
     * May be null; onResult then does nothing.
     */
    private final ISsoServiceResponse remote;

    public SsoServiceResponse(ISsoServiceResponse remote) {
        this.remote = remote;
    }

    // --- Reply Methods ---
    public void onResult(Bundle services, Bundle response) {
        // With a null remote the reply is dropped, and a RemoteException is swallowed, so the
        // caller never learns whether the callback ran.
        try {
            if (remote != null) {
                remote.onResponse(services, response);
            }
        } catch (RemoteException e) {
            // Do nothing.
        }

    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(@SuppressWarnings("rawtypes") Parcel out, int flags) {
        // A null remote is written as a null binder, which the reading constructor reads back.
        out.writeStrongBinder(remote != null ? remote.asBinder() : null);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<SsoServiceResponse> CREATOR =
            new Parcelable.Creator<SsoServiceResponse>() {

                @Override
                public SsoServiceResponse createFromParcel(@SuppressWarnings("rawtypes") Parcel in) {
                    return new SsoServiceResponse(in);
                }

                @Override
                public SsoServiceResponse[] newArray(int size) {
                    return new SsoServiceResponse[size];
                }
            };

    public SsoServiceResponse(@SuppressWarnings("rawtypes") Parcel in) {
        // A null binder gives a null remote, and a binder in the same process gives back the local
        // callback instead of a Proxy.
        remote = ISsoServiceResponse.Stub.asInterface(in.readStrongBinder());
    }
}
