package com.dalvevio.freetalk.friends;

import com.dalvevio.freetalk.friends.model.FriendNumbers;
import com.dalvevio.freetalk.friends.model.FriendsQuery;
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
 * Client for the apiCallGetFriends service. Build it with FriendsApiBuilder: the constructor is
 * package-private, so code outside this package has no other way to get an instance.
 */
public class FriendsApi extends AbstractGoogleJsonClient {


    //
    // Fails unless google-api-client is a 1.x release from 1.15 on.
    //
    static {
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION.intValue() == 1 && GoogleUtils.MINOR_VERSION.intValue() >= 15,
                        "You are currently running with" +
                                " version %s of google-api-client. You need at least" +
                                " version 1.15 of google-api-client to run version" +
                                " 1.22.0 of the apiCallGetFriends library.",
                        GoogleUtils.VERSION);
    }

    /**
     * Constructor.
     *
     * <p>
     * Use {@link FriendsApiBuilder} to create an instance.
     * </p>
     */
    FriendsApi(FriendsApiBuilder builder) {
        super(builder);
    }

    /**
     * Adds nothing beyond the superclass call. getFriends passes every new request through this
     * before returning it.
     */
    @Override
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException {
        super.initialize(httpClientRequest);
    }

    /**
     * Creates and initializes a request for the "GetFriendsList" method.
     *
     * @return the request
     */
    public GetFriendsListRequest getFriends(FriendsQuery query) throws IOException {
        // query becomes the request content and is passed on without a null check. Requests must
        // be made here so that initialize(result) runs on each one.
        GetFriendsListRequest result = new GetFriendsListRequest(query);
        initialize(result);
        return result;
    }

    /**
     * An inner class, not a static one: each request is tied through FriendsApi.this to the client
     * that made it.
     */
    public class GetFriendsListRequest extends FriendsRequest<FriendNumbers> {

        private static final String REST_PATH = "GetFriendsList";

        /**
         * Creates a POST request for the "GetFriendsList" method with the given query as content.
         */
        protected GetFriendsListRequest(FriendsQuery query) {
            // POST with the query as the body. The reply is read as FriendNumbers.
            super(FriendsApi.this, "POST", REST_PATH, query, FriendNumbers.class);
        }


        @Override
        public GetFriendsListRequest set(String name, Object value) {
            return (GetFriendsListRequest) super.set(name, value);
        }
    }


    public static final class FriendsApiBuilder extends AbstractGoogleJsonClient.Builder {

        public FriendsApiBuilder(HttpTransport transport, JsonFactory jsonFactory,
                                    HttpRequestInitializer httpRequestInitializer) {
            // Both default strings end in '/', so joined end to end they give one separator before
            // "v1/".
            super(
                    transport,
                    jsonFactory,
                    System.getProperty("freetalk.rootUrl", "https://api-server.example/_ah/api/"),
                    "apiCallGetFriends/v1/",
                    httpRequestInitializer, false);
        }


        /** Builds a new instance of {@link FriendsApi}. */
        public FriendsApi build() {
            return new FriendsApi(this);
        }


        /**
         * Calls super.setRootUrl: this method is itself the override of setRootUrl, so calling
         * setRootUrl here would recurse without end. The same holds for the two setters after this one.
         */
        public FriendsApiBuilder setRootUrl(String rootUrl) {
            return (FriendsApiBuilder) super.setRootUrl(rootUrl);
        }

        public FriendsApiBuilder setServicePath(String servicePath) {
            return (FriendsApiBuilder) super.setServicePath(servicePath);
        }

        @Override
        public FriendsApiBuilder setGoogleClientRequestInitializer(GoogleClientRequestInitializer googleClientRequestInitializer) {
            return (FriendsApiBuilder) super.setGoogleClientRequestInitializer(googleClientRequestInitializer);
        }
    }

}
