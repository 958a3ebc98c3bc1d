package com.draratro.snei.np.android.sso.share.oauth.versa;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.oauth.common.OAuthClientOption;

/**
 * The Versa parameters of a request besides the client's: service entity, device id and the
 * caller's extra queries (sub-bundles "3OC" for the authorize page and "k0m" for the token
 * request).
 */
public class VersaOAuthClientOption extends OAuthClientOption {
    private String serviceEntity = null;
    private String duid = null;
    private Bundle queryExtras = null;

    public String getServiceEntity() {
        return serviceEntity;
    }

    public void setServiceEntity(String serviceEntity) {
        this.serviceEntity = serviceEntity;
    }

    public String getDuid() {
        return duid;
    }

    public void setDuid(String duid) {
        this.duid = duid;
    }

    public Bundle getQueryExtras() {
        return queryExtras;
    }

    public void setQueryExtras(Bundle queryExtras) {
        this.queryExtras = queryExtras;
    }
}
