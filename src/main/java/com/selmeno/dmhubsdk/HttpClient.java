/*
 * Sends one POST per call with a fixed-length UTF-8 body and reads the whole reply into memory.
 * The connection is configured before any byte is written and is always disconnected in finally,
 * whether the call returns or throws.
 */
package com.selmeno.dmhubsdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * POSTs a UTF-8 JSON body and returns the reply body. A reply other than 2xx, or an I/O failure,
 * throws, so the caller keeps what it tried to send.
 */
class HttpClient {

    /**
     * The body is serialised with JSONObject.toString and sent as-is.
     */
    byte[] postJson(String url, JSONObject body, SSLSocketFactory socketFactory) throws IOException {
        return post(url, body.toString(), socketFactory);
    }

    byte[] post(String url, String body, SSLSocketFactory socketFactory) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The factory only applies to https, and may be null (platform default).
            if (null != socketFactory && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
            }
            // The length is taken from the encoded bytes rather than the characters; for example
            // "中" is one char but three UTF-8 bytes.
            byte[] data = body.getBytes("UTF-8");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Streams without buffering, but exactly data.length bytes must be written, which the
            // single write below does.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            // Example: 204 is accepted and returns an empty array, while 304 or 500 throws with
            // the status and URL in the message.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, n);
                }
                // The whole reply is buffered, so its size is bounded only by memory.
                return reply.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            // Runs on success and on every exception, including the status check.
            connection.disconnect();
        }
    }
}
