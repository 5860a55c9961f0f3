package com.dalvevio.freetalk.api.quotations.model;

import com.google.api.client.json.GenericJson;

/**
 * Response body of QuotationsApi.get. Callers read it only through toString(), the JSON the server sent.
 */
public final class QuotationResponse extends GenericJson {
}
