/*
 * Holds the request body for the quotation call as four @Key fields, each written to JSON under
 * its own field name because no explicit key is given. The setters only assign and return this, so
 * a request is built in one chained expression.
 */
package com.dalvevio.freetalk.api.quotations.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Request body of QuotationsApi.get. Each setter returns this, so calls can be chained.
 */
public final class QuotationRequest extends GenericJson {

    @Key
    private String calleeId;

    @Key
    private String callerId;

    @Key
    private String callerName;

    /**
     * Boxed so that it can stay null when it is never set, instead of defaulting to 0.
     */
    @Key
    private Integer version;

    public QuotationRequest setCalleeId(String calleeId) {
        this.calleeId = calleeId;
        return this;
    }

    public QuotationRequest setCallerId(String callerId) {
        this.callerId = callerId;
        return this;
    }

    public QuotationRequest setCallerName(String callerName) {
        this.callerName = callerName;
        return this;
    }

    public QuotationRequest setVersion(Integer version) {
        this.version = version;
        return this;
    }
}
