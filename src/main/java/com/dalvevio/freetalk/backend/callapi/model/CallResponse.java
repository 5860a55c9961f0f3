package com.dalvevio.freetalk.backend.callapi.model;

import com.google.api.client.json.GenericJson;

/**
 * Response body of CallApi.respondToCall. Callers read it only through toString(), the JSON the server sent.
 */
public final class CallResponse extends GenericJson {
}
