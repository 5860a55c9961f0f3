package com.dalvevio.freetalk.appversion;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.util.Key;

/**
 * Base for every AppVersionApi request. It gives typed versions of the inherited setters and holds
 * the query fields below.
 */
public abstract class AppVersionRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    public AppVersionRequest(AppVersionApi client, String method, String uriTemplate, Object content,
                             Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    /**
     * Returns the client typed as AppVersionApi, the only client type the constructor accepts.
     */
    public final AppVersionApi getClient() {
        return (AppVersionApi) super.getAbstractGoogleClient();
    }

    public AppVersionRequest<T> prettyPrint(boolean prettyPrint) {
        return (AppVersionRequest<T>) super.setDisableGZipContent(prettyPrint);
    }

    /**
     * Goes to super.set directly. set is overridden below to call back here, so using it would loop.
     */
    public AppVersionRequest<T> setParameter(String name, Object value) {
        return (AppVersionRequest<T>) super.set(name, value);
    }

    /**
     * These overrides route inherited names to the typed methods above, so results keep the
     * AppVersionRequest type.
     */
    @Override
    public AbstractGoogleJsonClient getAbstractGoogleClient() {
        return getClient();
    }

    @Override
    public AbstractGoogleJsonClientRequest<T> setDisableGZipContent(boolean prettyPrint) {
        return prettyPrint(prettyPrint);
    }

    @Override
    public AbstractGoogleJsonClientRequest<T> set(String name, Object value) {
        return setParameter(name, value);
    }

    // Query parameters, mapped through the @Key annotation.

    @Key
    private String key;

    @Key("oauth_token")
    private String oauthToken;

    @Key
    private Boolean prettyPrint;

    @Key
    private String quotaUser;

    @Key
    private String userIp;

    @Key
    private String alt;

    @Key
    private String fields;
}
