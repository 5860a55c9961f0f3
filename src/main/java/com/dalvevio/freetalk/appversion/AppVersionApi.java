package com.dalvevio.freetalk.appversion;

import com.dalvevio.freetalk.appversion.model.VersionInfo;
import com.google.b.a.c.q;
import com.google.b.a.c.v;
import com.google.b.a.f.m;
import com.google.b.a.f.w;

/**
 * Client for the apiCallAppVersion service. Build it with AppVersionApiBuilder: the constructor is
 * package-private, so code outside this package has no other way to get an instance.
 */
public class AppVersionApi extends com.google.b.a.b.d.a.a_2 {


    //
    // Fails unless google-api-client is a 1.x release from 1.15 on.
    //
    static {
        w.b(com.google.b.a.b.a_2.a.intValue() == 1 && com.google.b.a.b.a_2.b.intValue() >= 15,
                        "You are currently running with" +
                                " version %s of google-api-client. You need at least" +
                                " version 1.15 of google-api-client to run version" +
                                " 1.22.0 of the apiCallAppVersion library.",
                        com.google.b.a.b.a_2.d);
    }

    /**
     * Constructor.
     *
     * <p>
     * Use {@link AppVersionApi.AppVersionApiBuilder} to create an instance.
     * </p>
     */
    AppVersionApi(AppVersionApiBuilder builder) {
        super(builder);
    }

    /**
     * Adds nothing beyond the superclass call. checkVersion passes every new request through this
     * before returning it.
     */
    @Override
    protected void a(com.google.b.a.b.d.b_2<?> httpClientRequest) {
        super.a(httpClientRequest);
    }

    /**
     * Creates and initializes a request for the "CheckApplicationVersion" method.
     *
     * @return the request
     */
    public CheckVersionRequest checkVersion() {
        // Requests must come from here, not from the protected constructor, so that a(result) runs
        // on each one.
        CheckVersionRequest result = new CheckVersionRequest();
        a(result);
        return result;
    }

    /**
     * An inner class, not a static one: each request is tied through AppVersionApi.this to the
     * client that made it.
     */
    public class CheckVersionRequest extends AppVersionRequest<VersionInfo> {

        private static final String REST_PATH = "CheckApplicationVersion";

        /**
         * Creates a POST request for the "CheckApplicationVersion" method without content.
         */
        protected CheckVersionRequest() {
            // POST with null content, so the call sends no body. The reply is read as VersionInfo.
            super(AppVersionApi.this, "POST", REST_PATH, null, VersionInfo.class);
        }


        public CheckVersionRequest setRequestParameter(String name, Object value) {
            return (CheckVersionRequest) super.setParameter(name, value);
        }

        /**
         * The overrides below all route to setRequestParameter, so every inherited name returns
         * this same request type.
         */
        @Override
        public AppVersionRequest setParameter(String name, Object value) {
            return setRequestParameter(name, value);
        }

        @Override
        public com.google.b.a.b.d.a.b_2 c(String name, Object value) {
            return setRequestParameter(name, value);
        }

        @Override
        public com.google.b.a.b.d.b_2 d(String name, Object value) {
            return setRequestParameter(name, value);
        }

        @Override
        public m e(String name, Object value) {
            return setRequestParameter(name, value);
        }
    }


    public static final class AppVersionApiBuilder extends com.google.b.a.b.d.a.a_2.a_3 {


        public AppVersionApiBuilder(v transport, com.google.b.a.d.c jsonFactory,
                              q httpRequestInitializer) {
            // Both default strings end in '/', so joined end to end they give one separator before
            // "v1/".
            super(
                    transport,
                    jsonFactory,
                    "https://api-server.example/_ah/api/",
                    "apiCallAppVersion/v1/",
                    httpRequestInitializer, false);
        }




        /** Builds a new instance of {@link AppVersionApi}. */
        public AppVersionApi build() {
            return new AppVersionApi(this);
        }


        /**
         * Calls super.d, not d. d is overridden below to call this method, so calling it here
         * would recurse without end. The same holds for the two setters after this one.
         */
        public AppVersionApiBuilder setRootUrl(String rootUrl) {
            return (AppVersionApiBuilder) super.d(rootUrl);
        }

        public AppVersionApiBuilder setServicePath(String servicePath) {
            return (AppVersionApiBuilder) super.c(servicePath);
        }

        public AppVersionApiBuilder setHttpRequestInitializer(com.google.b.a.b.d.c httpRequestInitializer) {
            return (AppVersionApiBuilder) super.b(httpRequestInitializer);
        }

        /**
         * Each override sends an inherited name to the typed setter, so chained calls keep
         * returning AppVersionApiBuilder.
         */
        @Override
        public com.google.b.a.b.d.a.a_2.a_3 b(com.google.b.a.b.d.c httpRequestInitializer) {
            return setHttpRequestInitializer(httpRequestInitializer);
        }

        @Override
        public com.google.b.a.b.d.a_2.a_3 c(com.google.b.a.b.d.c httpRequestInitializer) {
            return setHttpRequestInitializer(httpRequestInitializer);
        }

        @Override
        public com.google.b.a.b.d.a.a_2.a_3 c(String servicePath) {
            return setServicePath(servicePath);
        }

        @Override
        public com.google.b.a.b.d.a.a_2.a_3 d(String rootUrl) {
            return setRootUrl(rootUrl);
        }

        @Override
        public com.google.b.a.b.d.a_2.a_3 e(String servicePath) {
            return setServicePath(servicePath);
        }

        @Override
        public com.google.b.a.b.d.a_2.a_3 f(String rootUrl) {
            return setRootUrl(rootUrl);
        }
    }

}
