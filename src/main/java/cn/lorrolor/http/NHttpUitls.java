/*
 * Runs blocking HTTP calls over HttpURLConnection. Each request method gets its connection from
 * open, which sets a 10 s connect timeout, a 20 s read timeout (60 s for uploads) and turns caches
 * off. The method writes its body, if any, and then passes the connection to readResponse, which
 * records the status and reads the input or error stream through read. Every method disconnects in
 * finally. doGetFile works differently: it streams into a .tmp file and renames that over the
 * target. One shared instance comes from getInstance.
 */
package cn.lorrolor.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 同步HTTP请求（在工作线程调用）：GET、表单POST、multipart上传、文件下载。
 * Every request method returns a map, never null: on a 2xx answer the body is under "10";
 * "code" holds the HTTP status (when one came) and "error" the failure text or error body.
 * Authenticated calls pass the token as {"action": token}, which goes out as request headers.
 */
public class NHttpUitls {

    /** key of the response body in the result map */
    public static final String BODY = "10";
    /**
     * The status is stored as decimal text, for example "404".
     */
    public static final String CODE = "code";
    public static final String ERROR = "error";

    /**
     * Timeouts are in milliseconds; UPLOAD_TIMEOUT replaces the read timeout only in doPostFile.
     */
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 20 * 1000;
    private static final int UPLOAD_TIMEOUT = 60 * 1000;
    private static final String CHARSET = "UTF-8";

    private static NHttpUitls instance;

    private NHttpUitls() {
    }

    /**
     * Synchronized so that two threads calling it at the same time cannot create two instances.
     */
    public static synchronized NHttpUitls getInstance() {
        if (instance == null) {
            instance = new NHttpUitls();
        }
        return instance;
    }

    public Map<String, String> doGet(String url) {
        return doGet(url, null);
    }

    /**
     * @param headers sent as request headers (the token as "action")
     */
    public Map<String, String> doGet(String url, Map<String, String> headers) {
        // Connection, timeout and I/O exceptions never escape. They land under ERROR as the
        // exception's text, so callers check ERROR and CODE instead of catching.
        Map<String, String> result = new HashMap<String, String>();
        HttpURLConnection conn = null;
        try {
            conn = open(url, READ_TIMEOUT);
            conn.setRequestMethod("GET");
            addHeaders(conn, headers);
            readResponse(conn, result);
        } catch (Exception e) {
            // If readResponse throws after storing CODE, the map holds both the status and the
            // exception text.
            result.put(ERROR, String.valueOf(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * POSTs the params as an application/x-www-form-urlencoded form.
     */
    public Map<String, String> doPost(String url, Map<String, Object> params) {
        Map<String, String> result = new HashMap<String, String>();
        HttpURLConnection conn = null;
        try {
            // Each pair is URL-encoded as UTF-8. Example: {"a":"x y","b":1} becomes a=x+y&b=1, and
            // a null value is sent as the text null.
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET));
                }
            }
            // The form is turned into bytes before connecting, so the exact length is known for
            // fixed-length streaming.
            byte[] body = form.toString().getBytes(CHARSET);
            conn = open(url, READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            readResponse(conn, result);
        } catch (Exception e) {
            result.put(ERROR, String.valueOf(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * multipart/form-data upload: the params as text fields, each file as a part named by its key.
     */
    public Map<String, String> doPostFile(String url, Map<String, File> files, Map<String, String> params) {
        Map<String, String> result = new HashMap<String, String>();
        HttpURLConnection conn = null;
        try {
            // The boundary carries a random UUID, so it is unlikely to appear inside any field or
            // file.
            String boundary = "----NtBoundary" + UUID.randomUUID().toString().replace("-", "");
            // the parts before and after each file's bytes, so the length is known beforehand
            List<byte[]> heads = new ArrayList<byte[]>();
            List<File> bodies = new ArrayList<File>();
            StringBuilder fields = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    fields.append("--").append(boundary).append("\r\n");
                    fields.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
                    // Each text field goes out as a delimiter line, a Content-Disposition header,
                    // a blank line, then the value; a null value becomes empty.
                    fields.append(entry.getValue() == null ? "" : entry.getValue()).append("\r\n");
                }
            }
            byte[] fieldBytes = fields.toString().getBytes(CHARSET);
            long length = fieldBytes.length;
            if (files != null) {
                for (Map.Entry<String, File> entry : files.entrySet()) {
                    File file = entry.getValue();
                    // The type is guessed from the file name's extension; unknown types fall back
                    // to application/octet-stream.
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    String head = "--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"\r\n"
                            + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n";
                    byte[] headBytes = head.getBytes(CHARSET);
                    heads.add(headBytes);
                    bodies.add(file);
                    // The file is measured, not read, and the 2 counts the CRLF written after its
                    // bytes. Example: a 120-byte head and a 1000-byte file add 1122.
                    length += headBytes.length + file.length() + 2;
                }
            }
            // The closing delimiter, which has two trailing dashes.
            byte[] end = ("--" + boundary + "--\r\n").getBytes(CHARSET);
            length += end.length;

            conn = open(url, UPLOAD_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The declared length must equal the bytes actually written. If a file changes size
            // between being measured and being sent, the connection throws, and the failure lands
            // under ERROR.
            conn.setFixedLengthStreamingMode(length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(fieldBytes);
                // One buffer is reused for every file; each input stream is closed in its own
                // finally, even if a write fails.
                byte[] buffer = new byte[8192];
                for (int i = 0; i < bodies.size(); i++) {
                    out.write(heads.get(i));
                    InputStream in = new FileInputStream(bodies.get(i));
                    try {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                    out.write("\r\n".getBytes(CHARSET));
                }
                out.write(end);
            } finally {
                out.close();
            }
            readResponse(conn, result);
        } catch (Exception e) {
            result.put(ERROR, String.valueOf(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Downloads url into target (through a temporary file beside it).
     *
     * @return target, or null when the download failed
     */
    public File doGetFile(String url, File target) {
        if (target == null) {
            return null;
        }
        HttpURLConnection conn = null;
        // The temporary file sits next to the target; for example, a.jpg downloads into a.jpg.tmp.
        File temp = new File(target.getAbsolutePath() + ".tmp");
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            conn = open(url, READ_TIMEOUT);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            // A non-2xx status returns null before anything is written; the finally block still
            // runs.
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // An existing target is removed first, because File.renameTo can fail when the
            // destination exists.
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                return null;
            }
            return target;
        } catch (Exception e) {
            return null;
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes
            // leftovers from failed downloads.
            temp.delete();
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(readTimeout);
        // Caching is off, so every call goes to the server.
        conn.setUseCaches(false);
        return conn;
    }

    private static void addHeaders(HttpURLConnection conn, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Entries with a null key or value are skipped rather than passed to
            // setRequestProperty.
            if (entry.getKey() != null && entry.getValue() != null) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    private static void readResponse(HttpURLConnection conn, Map<String, String> result) throws IOException {
        // Reading the status sends the request if it has not been sent yet, and blocks until the
        // server answers or a timeout fires.
        int code = conn.getResponseCode();
        result.put(CODE, String.valueOf(code));
        if (code >= 200 && code < 300) {
            result.put(BODY, read(conn.getInputStream()));
        } else {
            // getErrorStream can return null, for example when there is no error body; read turns
            // that into "".
            result.put(ERROR, read(conn.getErrorStream()));
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return bytes.toString(CHARSET);
        } finally {
            in.close();
        }
    }
}
