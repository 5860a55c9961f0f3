package com.dalvevio.freetalk.backend.register;

import com.dalvevio.freetalk.backend.register.model.RegisterRequest;
import com.dalvevio.freetalk.backend.register.model.RegisterResponse;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Client for the RegisterClient service, in the shape of FriendsApi. Build it with RegisterClient.Builder.
 */
public class RegisterClient extends AbstractGoogleJsonClient {

    RegisterClient(Builder builder) {
        super(builder);
    }

    /**
     * Creates and initializes a request for the "register" method.
     */
    public Register register(RegisterRequest content) throws IOException {
        Register result = new Register(content);
        initialize(result);
        return result;
    }

    public class Register extends AbstractGoogleJsonClientRequest<RegisterResponse> {

        protected Register(RegisterRequest content) {
            // POST with the request model as the body. The reply is read as RegisterResponse.
            super(RegisterClient.this, "POST", "register", content, RegisterResponse.class);
        }
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                       HttpRequestInitializer httpRequestInitializer) {
            super(
                    transport,
                    jsonFactory,
                    System.getProperty("freetalk.rootUrl", "https://api-server.example/_ah/api/"),
                    "register/v1/",
                    httpRequestInitializer, false);
        }

        /** Builds a new instance of {@link RegisterClient}. */
        public RegisterClient build() {
            return new RegisterClient(this);
        }

        @Override
        public Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer requestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(requestInitializer);
        }
    }
}
