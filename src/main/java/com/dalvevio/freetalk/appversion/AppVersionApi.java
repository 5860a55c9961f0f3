package com.dalvevio.freetalk.appversion;

import com.dalvevio.freetalk.appversion.model.VersionInfo;
import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Preconditions;

import java.io.IOException;

/**
 * Client for the apiCallAppVersion service. Build it with AppVersionApiBuilder: the constructor is
 * package-private, so code outside this package has no other way to get an instance.
 */
public class AppVersionApi extends AbstractGoogleJsonClient {


    //
    // Fails unless google-api-client is a 1.x release from 1.15 on.
    //
    static {
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15,
                        "You are currently running with" +
                                " version %s of google-api-client. You need at least" +
                                " version 1.15 of google-api-client to run version" +
                                " 1.22.0 of the apiCallAppVersion library.",
                        GoogleUtils.VERSION);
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
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        super.initialize(httpClientRequest);
    }

    /**
     * Creates and initializes a request for the "CheckApplicationVersion" method.
     *
     * @return the request
     */
    public CheckVersionRequest checkVersion() throws IOException {
        // Requests must come from here, not from the protected constructor, so that initialize(result) runs
        // on each one.
        CheckVersionRequest result = new CheckVersionRequest();
        initialize(result);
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


        @Override
        public CheckVersionRequest set(String name, Object value) {
            return (CheckVersionRequest) super.set(name, value);
        }
    }


    public static final class AppVersionApiBuilder extends AbstractGoogleJsonClient.Builder {


        public AppVersionApiBuilder(HttpTransport transport, JsonFactory jsonFactory,
                              HttpRequestInitializer httpRequestInitializer) {
            // Both default strings end in '/', so joined end to end they give one separator before
            // "v1/".
            super(
                    transport,
                    jsonFactory,
                    System.getProperty("freetalk.rootUrl", "https://api-server.example/_ah/api/"),
                    "apiCallAppVersion/v1/",
                    httpRequestInitializer, false);
        }




        /** Builds a new instance of {@link AppVersionApi}. */
        public AppVersionApi build() {
            return new AppVersionApi(this);
        }


        /**
         * Calls super.setRootUrl: this method is itself the override of setRootUrl, so calling
         * setRootUrl here would recurse without end. The same holds for the two setters after this one.
         */
        public AppVersionApiBuilder setRootUrl(String rootUrl) {
            return (AppVersionApiBuilder) super.setRootUrl(rootUrl);
        }

        public AppVersionApiBuilder setServicePath(String servicePath) {
            return (AppVersionApiBuilder) super.setServicePath(servicePath);
        }

        @Override
        public AppVersionApiBuilder setGoogleClientRequestInitializer(GoogleClientRequestInitializer googleClientRequestInitializer) {
            return (AppVersionApiBuilder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }
    }

}
