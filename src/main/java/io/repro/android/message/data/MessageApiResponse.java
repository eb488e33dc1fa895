/*
 * Converts a message API JSON result into a serializable object tree of response, results and
 * message. `parse` reads the "success" flag and the "rendered_html" and "metadata" strings under
 * "results.message", storing null for any that cannot be read.
 */
package io.repro.android.message.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageApiResponse implements Serializable {

    public static class Results implements Serializable {

        public static class Message implements Serializable {
            public String renderedHtml;
            public String metadata;

            /**
             * Null, empty and whitespace-only HTML all count as blank, so "  \n" is blank.
             */
            public boolean isBlank() {
                return renderedHtml == null || renderedHtml.trim().length() == 0;
            }
        }

        public  Message message;

        public Results() {
            message = new Message();
        }
    }

    public boolean success;
    public Results results;

    /**
     * Building the nested results and message up front lets parse assign fields without null
     * checks.
     */
    public MessageApiResponse() {
        results = new Results();
    }

    public static MessageApiResponse parse(JSONObject apiResult) {
        MessageApiResponse resp = new MessageApiResponse();

        // A missing "success" key yields false.
        resp.success = apiResult.optBoolean("success", false);

        try {
            JSONObject message = apiResult.getJSONObject("results").getJSONObject("message");
            resp.results.message.renderedHtml = message.getString("rendered_html");
        } catch (JSONException e) {
            resp.results.message.renderedHtml = null;
        }
        // A separate try block means a missing "rendered_html" still lets "metadata" be read.
        try {
            JSONObject message = apiResult.getJSONObject("results").getJSONObject("message");
            resp.results.message.metadata = message.getString("metadata");
        } catch (JSONException e) {
            resp.results.message.metadata = null;
        }

        return resp;
    }

}
