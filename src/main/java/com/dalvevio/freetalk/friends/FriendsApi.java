package com.dalvevio.freetalk.friends;

import com.dalvevio.freetalk.friends.model.FriendNumbers;
import com.dalvevio.freetalk.friends.model.FriendsQuery;
import com.google.b.a.c.q;
import com.google.b.a.c.v;
import com.google.b.a.f.m;
import com.google.b.a.f.w;

/**
 * Client for the apiCallGetFriends service. Build it with FriendsApiBuilder: the constructor is
 * package-private, so code outside this package has no other way to get an instance.
 */
public class FriendsApi extends com.google.b.a.b.d.a.a_2 {


    //
    // Fails unless google-api-client is a 1.x release from 1.15 on.
    //
    static {
        w.b(com.google.b.a.b.a_2.a.intValue() == 1 && com.google.b.a.b.a_2.b.intValue() >= 15,
                        "You are currently running with" +
                                " version %s of google-api-client. You need at least" +
                                " version 1.15 of google-api-client to run version" +
                                " 1.22.0 of the apiCallGetFriends library.",
                        com.google.b.a.b.a_2.d);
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
    protected void a(com.google.b.a.b.d.b_2<?> httpClientRequest) {
        super.a(httpClientRequest);
    }

    /**
     * Creates and initializes a request for the "GetFriendsList" method.
     *
     * @return the request
     */
    public GetFriendsListRequest getFriends(FriendsQuery query) {
        // query becomes the request content and is passed on without a null check. Requests must
        // be made here so that a(result) runs on each one.
        GetFriendsListRequest result = new GetFriendsListRequest(query);
        a(result);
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


        public GetFriendsListRequest setRequestParameter(String name, Object value) {
            return (GetFriendsListRequest) super.setParameter(name, value);
        }

        /**
         * The overrides below all route to setRequestParameter, so every inherited name returns
         * this same request type.
         */
        @Override
        public FriendsRequest setParameter(String name, Object value) {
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


    public static final class FriendsApiBuilder extends com.google.b.a.b.d.a.a_2.a_3 {

        public FriendsApiBuilder(v transport, com.google.b.a.d.c jsonFactory,
                                    q httpRequestInitializer) {
            // Both default strings end in '/', so joined end to end they give one separator before
            // "v1/".
            super(
                    transport,
                    jsonFactory,
                    "https://api-server.example/_ah/api/",
                    "apiCallGetFriends/v1/",
                    httpRequestInitializer, false);
        }


        /** Builds a new instance of {@link FriendsApi}. */
        public FriendsApi build() {
            return new FriendsApi(this);
        }


        /**
         * Calls super.d, not d. d is overridden below to call this method, so calling it here
         * would recurse without end. The same holds for the two setters after this one.
         */
        public FriendsApiBuilder setRootUrl(String rootUrl) {
            return (FriendsApiBuilder) super.d(rootUrl);
        }

        public FriendsApiBuilder setServicePath(String servicePath) {
            return (FriendsApiBuilder) super.c(servicePath);
        }

        public FriendsApiBuilder setHttpRequestInitializer(com.google.b.a.b.d.c httpRequestInitializer) {
            return (FriendsApiBuilder) super.b(httpRequestInitializer);
        }

        /**
         * Each override sends an inherited name to the typed setter, so chained calls keep
         * returning FriendsApiBuilder.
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
