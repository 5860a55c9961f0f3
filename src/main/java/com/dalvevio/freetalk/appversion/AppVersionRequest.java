/*
 * Base class for every request made by AppVersionApi. It passes the client, HTTP method, path,
 * body and response class to the library request, and narrows return types so chained calls stay
 * typed to this API. Fields marked @Key are the common query parameters of the service.
 */
package com.dalvevio.freetalk.appversion;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.util.Key;

public abstract class AppVersionRequest<T> extends AbstractGoogleJsonClientRequest<T> {

    public AppVersionRequest(AppVersionApi client, String method, String uriTemplate, Object content,
                             Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    /**
     * The cast cannot fail, since the constructor accepts only an AppVersionApi. Being final, no
     * subclass can change that.
     */
    @Override
    public final AppVersionApi getAbstractGoogleClient() {
        return (AppVersionApi) super.getAbstractGoogleClient();
    }

    @Override
    public AppVersionRequest<T> setDisableGZipContent(boolean disableGZipContent) {
        return (AppVersionRequest<T>) super.setDisableGZipContent(disableGZipContent);
    }

    @Override
    public AppVersionRequest<T> set(String name, Object value) {
        return (AppVersionRequest<T>) super.set(name, value);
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
