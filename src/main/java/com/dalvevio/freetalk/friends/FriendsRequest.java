/*
 * Shared parent of FriendsApi requests. Each subclass supplies the HTTP method, REST path, body
 * and response type, which are handed straight to the library. The overrides only narrow return
 * types so that chaining stays on the Friends types. The @Key fields below are sent as query
 * parameters.
 */
package com.dalvevio.freetalk.friends;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.util.Key;

public abstract class FriendsRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    public FriendsRequest(FriendsApi client, String method, String uriTemplate, Object content,
                             Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    @Override
    public final FriendsApi getAbstractGoogleClient() {
        // Safe to cast because the only constructor takes a FriendsApi. Final, so no subclass can
        // change that.
        return (FriendsApi) super.getAbstractGoogleClient();
    }

    @Override
    public FriendsRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        return (FriendsRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    @Override
    public FriendsRequest<T> set(String name, Object value) {
        return (FriendsRequest<T>) super.set(name, value);
    }

    // Query parameters, mapped through the @Key annotation.

    @Key
    private String key;

    /**
     * The annotation value maps this field to the parameter name oauth_token, not to its Java
     * name.
     */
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
