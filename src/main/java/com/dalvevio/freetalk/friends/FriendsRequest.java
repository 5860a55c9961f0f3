package com.dalvevio.freetalk.friends;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.util.Key;

/**
 * Base for every FriendsApi request. It gives typed versions of the inherited setters and holds
 * the query fields below.
 */
public abstract class FriendsRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    public FriendsRequest(FriendsApi client, String method, String uriTemplate, Object content,
                             Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    /**
     * Returns the client typed as FriendsApi, the only client type the constructor accepts.
     */
    public final FriendsApi getClient() {
        return (FriendsApi) super.getAbstractGoogleClient();
    }

    public FriendsRequest<T> prettyPrint(boolean prettyPrint) {
        return (FriendsRequest<T>) super.setDisableGZipContent(prettyPrint);
    }

    /**
     * Goes to super.set directly. set is overridden below to call back here, so using it would loop.
     */
    public FriendsRequest<T> setParameter(String name, Object value) {
        return (FriendsRequest<T>) super.set(name, value);
    }

    /**
     * These overrides route inherited names to the typed methods above, so results keep the
     * FriendsRequest type.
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
