/*
 * Stand-in for the Facebook SDK's graph request (a sign-in service, not rebuilt): executeAsync does
 * a real HTTP GET of the graph path against the Java system property facebook.graphUrl and hands
 * the JSON it answers to the callback on the main thread.
 */
package com.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final String graphPath;
    private final Callback callback;

    /**
     * This stub ignores session, parameters and httpMethod, unlike the Facebook SDK, which sends
     * the session's access token and the parameters with the request.
     */
    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
                   Callback callback) {
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        new AsyncTask<Void, Void, Response>() {
            @Override
            protected Response doInBackground(Void... params) {
                try {
                    String base = System.getProperty("facebook.graphUrl", "https://graph.facebook.com");
                    HttpURLConnection connection = (HttpURLConnection) new URL(base + graphPath).openConnection();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    final JSONObject json = new JSONObject(body.toString("UTF-8"));
                    return new Response(new GraphObject() {
                        public Object getProperty(String propertyName) {
                            return json.opt(propertyName);
                        }
                    });
                } catch (Exception e) {
                    return new Response(null);
                }
            }

            @Override
            protected void onPostExecute(Response response) {
                callback.onCompleted(response);
            }
        }.execute();
    }
}
