package com.dalvevio.freetalk.appversion;

import com.google.b.a.f.m;
import com.google.b.a.f.o;

/**
 * Base for every AppVersionApi request. It gives typed versions of the inherited setters and holds
 * the query fields below.
 */
public abstract class AppVersionRequest<T> extends com.google.b.a.b.d.a.b_2<T> {

    public AppVersionRequest(AppVersionApi client, String method, String uriTemplate, Object content,
                             Class<T> responseClass) {
        super(client, method, uriTemplate, content, responseClass);
    }

    /**
     * Returns the client typed as AppVersionApi, the only client type the constructor accepts.
     */
    public final AppVersionApi getClient() {
        return (AppVersionApi) super.b();
    }

    public AppVersionRequest<T> prettyPrint(boolean prettyPrint) {
        return (AppVersionRequest<T>) super.b(prettyPrint);
    }

    /**
     * Goes to super.c directly. c is overridden below to call back here, so using it would loop.
     */
    public AppVersionRequest<T> setParameter(String name, Object value) {
        return (AppVersionRequest<T>) super.c(name, value);
    }

    /**
     * These overrides route inherited names to the typed methods above, so results keep the
     * AppVersionRequest type.
     */
    @Override
    public com.google.b.a.b.d.a.a_2 b() {
        return getClient();
    }

    @Override
    public com.google.b.a.b.d.a.b_2 b(boolean prettyPrint) {
        return prettyPrint(prettyPrint);
    }

    @Override
    public com.google.b.a.b.d.a_2 b_() {
        return getClient();
    }

    @Override
    public com.google.b.a.b.d.a.b_2 c(String name, Object value) {
        return setParameter(name, value);
    }

    @Override
    public com.google.b.a.b.d.b_2 c(boolean prettyPrint) {
        return prettyPrint(prettyPrint);
    }

    @Override
    public com.google.b.a.b.d.b_2 d(String name, Object value) {
        return setParameter(name, value);
    }

    @Override
    public m e(String name, Object value) {
        return setParameter(name, value);
    }

    // Query parameters, mapped through the @o annotation.

    @o
    private String key;

    @o(a = "oauth_token")
    private String oauthToken;

    @o
    private Boolean prettyPrint;

    @o
    private String quotaUser;

    @o
    private String userIp;

    @o
    private String alt;

    @o
    private String fields;
}
