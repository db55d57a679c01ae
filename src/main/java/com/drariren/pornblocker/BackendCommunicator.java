/*
 * Fetches and stores the filter customizations document over HTTP at one endpoint, with Gson
 * turning JSON to and from FilterCustomizations. Both public methods go through open, which reads
 * the base address from the backend.url system property on every call, so a change to that
 * property takes effect on the next request. Failures of either the connection or the JSON come
 * back as null or false instead of exceptions.
 */
package com.drariren.pornblocker;

import com.drariren.sms.model.FilterCustomizations;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class BackendCommunicator {

    private static final Gson gson = new Gson();

    public static FilterCustomizations GetFilterCustomizations() {
        try {
            HttpURLConnection connection = open("GET");
            // Any 2xx code counts as success: 204 / 100 is 2 and passes, while 404 / 100 is 4 and
            // returns null without reading a body.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, FilterCustomizations.class);
            }
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }

    public static boolean UpdateFilterCustomizations(FilterCustomizations fc) {
        try {
            HttpURLConnection connection = open("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                gson.toJson(fc, writer);
            }
            // The status is read only after the writer has closed, so the whole JSON body has been
            // written before the response is awaited.
            return connection.getResponseCode() / 100 == 2;
        } catch (IOException | JsonParseException e) {
            return false;
        }
    }

    private static HttpURLConnection open(String method) throws IOException {
        // When the property is unset, requests go to localhost on port 8080.
        String backend = System.getProperty("backend.url", "http://localhost:8080");
        HttpURLConnection connection = (HttpURLConnection) new URL(backend + "/filtercustomizations").openConnection();
        connection.setRequestMethod(method);
        return connection;
    }
}
