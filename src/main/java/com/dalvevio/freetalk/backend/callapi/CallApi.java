package com.dalvevio.freetalk.backend.callapi;

import com.dalvevio.freetalk.backend.callapi.model.CallRequest;
import com.dalvevio.freetalk.backend.callapi.model.CallResponse;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Client for the CallApi service, in the shape of FriendsApi. Build it with CallApi.Builder.
 */
public class CallApi extends AbstractGoogleJsonClient {

    CallApi(Builder builder) {
        super(builder);
    }

    /**
     * Creates and initializes a request for the "respondToCall" method.
     */
    public RespondToCallRequest respondToCall(CallRequest content) throws IOException {
        RespondToCallRequest result = new RespondToCallRequest(content);
        initialize(result);
        return result;
    }

    public class RespondToCallRequest extends AbstractGoogleJsonClientRequest<CallResponse> {

        protected RespondToCallRequest(CallRequest content) {
            // POST with the request model as the body. The reply is read as CallResponse.
            super(CallApi.this, "POST", "respondToCall", content, CallResponse.class);
        }
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                       HttpRequestInitializer httpRequestInitializer) {
            super(
                    transport,
                    jsonFactory,
                    System.getProperty("freetalk.rootUrl", "https://api-server.example/_ah/api/"),
                    "callapi/v1/",
                    httpRequestInitializer, false);
        }

        /** Builds a new instance of {@link CallApi}. */
        public CallApi build() {
            return new CallApi(this);
        }

        @Override
        public Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer requestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(requestInitializer);
        }
    }
}
