package com.dalvevio.freetalk.api.quotations;

import com.dalvevio.freetalk.api.quotations.model.QuotationRequest;
import com.dalvevio.freetalk.api.quotations.model.QuotationResponse;
import com.google.api.client.googleapis.services.GoogleClientRequestInitializer;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

/**
 * Client for the QuotationsApi service, in the shape of FriendsApi. Build it with QuotationsApi.Builder.
 */
public class QuotationsApi extends AbstractGoogleJsonClient {

    QuotationsApi(Builder builder) {
        super(builder);
    }

    /**
     * Creates and initializes a request for the "get" method.
     */
    public GetRequest get(QuotationRequest content) throws IOException {
        GetRequest result = new GetRequest(content);
        initialize(result);
        return result;
    }

    public class GetRequest extends AbstractGoogleJsonClientRequest<QuotationResponse> {

        protected GetRequest(QuotationRequest content) {
            // POST with the request model as the body. The reply is read as QuotationResponse.
            super(QuotationsApi.this, "POST", "get", content, QuotationResponse.class);
        }
    }

    public static final class Builder extends AbstractGoogleJsonClient.Builder {

        public Builder(HttpTransport transport, JsonFactory jsonFactory,
                       HttpRequestInitializer httpRequestInitializer) {
            super(
                    transport,
                    jsonFactory,
                    System.getProperty("freetalk.rootUrl", "https://api-server.example/_ah/api/"),
                    "quotations/v1/",
                    httpRequestInitializer, false);
        }

        /** Builds a new instance of {@link QuotationsApi}. */
        public QuotationsApi build() {
            return new QuotationsApi(this);
        }

        @Override
        public Builder setGoogleClientRequestInitializer(GoogleClientRequestInitializer requestInitializer) {
            return (Builder) super.setGoogleClientRequestInitializer(requestInitializer);
        }
    }
}
