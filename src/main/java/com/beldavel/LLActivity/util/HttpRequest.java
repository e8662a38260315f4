/*
 * Runs one blocking HTTP call and returns its status code with the whole body as text. The caller
 * fills the request through the setters and then calls execute, which opens a new connection,
 * applies timeouts and headers, writes the body if set, reads the reply and disconnects. Nothing
 * here changes threads, so callers run it off the main thread, as HttpTask and
 * LLPromoConfigRequestTask do.
 */
package com.beldavel.LLActivity.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request over HttpURLConnection: a POST when a body is set, else a GET.
 */
public class HttpRequest
{
    /**
     * For codes of 400 and above the body holds the error stream's text; it is an empty string
     * when the server sends no body.
     */
    public static class Response {
        public final int code;
        public final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private final String url;
    /**
     * Starts empty so that execute can loop over it even when setHeaders is never called.
     */
    private Map<String, String> headers = new HashMap<>();
    private byte[] postBody;
    private String contentType;
    /**
     * Both timeouts stay 0 unless set, which HttpURLConnection treats as no timeout.
     */
    private int connectTimeout;
    private int readTimeout;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setPostBody(byte[] postBody) {
        this.postBody = postBody;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Throws IOException when connecting, writing or reading fails; an error status is not an
     * exception but a Response with that code.
     */
    public Response execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Set after the header loop, so this value replaces any Content-Type given in the
            // headers map.
            if (contentType != null) connection.setRequestProperty("Content-Type", contentType);
            // Any non-null body, even a zero-length array, makes the request a POST; without one
            // the connection keeps its default GET.
            if (postBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postBody);
                }
            }
            int code = connection.getResponseCode();
            // Codes from 400 up, e.g. 404, are read from the error stream; that stream can be
            // null, which leaves the body empty instead of failing.
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int read; (read = stream.read(buffer)) != -1; ) body.write(buffer, 0, read);
                }
            }
            return new Response(code, new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Runs on success and on every exception path.
            connection.disconnect();
        }
    }
}
