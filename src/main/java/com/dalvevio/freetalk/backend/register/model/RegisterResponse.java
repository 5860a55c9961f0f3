package com.dalvevio.freetalk.backend.register.model;

import com.google.api.client.json.GenericJson;

/**
 * Response body of RegisterClient.register. Callers read it only through toString(), the JSON the server sent.
 */
public final class RegisterResponse extends GenericJson {
}
