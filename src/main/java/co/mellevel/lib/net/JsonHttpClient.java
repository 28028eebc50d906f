/*
 * Sends JSON POSTs, raw-body POSTs and GETs through a lazily created shared instance, with a
 * 12-second timeout, two attempts and the same process-wide TLS setup as HttpClient. post turns a
 * JSONObject into a UTF-8 JSON body and passes it through send, and get passes a null body; both
 * end in doRequest. doRequest clears the shared ServerCache.requestIntercepted flag on each call.
 * It sets the flag and fails when redirects end at a different URL, or when a ping or servers
 * endpoint answers with a body that does not start with "{". The flag therefore describes only the
 * most recent request. 401, other non-200 codes, I/O retries and gzip handling work as in
 * HttpClient.
 */
package co.mellevel.lib.net;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import co.mellevel.lib.api.ApiException;
import co.mellevel.lib.api.ApiFactory;
import co.mellevel.lib.api.ServerApi;
import co.mellevel.lib.util.ServerCache;
import co.mellevel.lib.model.ModelEmptyException;
import co.mellevel.lib.model.ModelException;
import co.mellevel.lib.model.ModelIoException;

public class JsonHttpClient {

    public static final String TAG = JsonHttpClient.class.getName();

    private static JsonHttpClient instance;

    /**
     * Timeout in milliseconds for connect and for read on each attempt; retryCount is the total
     * number of attempts.
     */
    private int timeout = 12000;
    private int retryCount = 2;
    private boolean debug = false;
    private boolean checkCertValidity = false;
    /**
     * Kept apart from HttpClient's factory, so this client installs the HTTPS defaults again on
     * its own first connection.
     */
    private SSLSocketFactory sslSocketFactory;

    private JsonHttpClient() {
        setRetryCount(retryCount);
        setTimeout(timeout);
    }

    /**
     * Creates the shared client on first call, checking for null a second time under the class
     * lock.
     */
    public static JsonHttpClient getInstance() {
        if (instance == null) {
            synchronized (JsonHttpClient.class) {
                if (instance == null) {
                    instance = new JsonHttpClient();
                }
            }
        }
        return instance;
    }

    public String post(String urlStr, JSONObject json)
            throws URISyntaxException, JSONException, IOException {
        return post(urlStr, null, json);
    }

    /**
     * A null object is sent as "{}". The JSON content type is always given, so the form-encoded
     * default in doRequest never applies here.
     */
    public String post(String urlStr, Map<String, String> headers, JSONObject json)
            throws URISyntaxException, JSONException, IOException {
        if (json == null) {
            json = new JSONObject();
        }
        if (debug) {
            Log.d(TAG, "POSTING to:" + urlStr);
            Log.v(TAG, json.toString());
        }
        // The bytes are encoded as UTF-8 to match the charset named in the content type.
        return send(urlStr, headers, json.toString().getBytes("UTF-8"), "application/json; charset=utf-8");
    }

    /**
     * Passes the raw bytes through unchanged; null data would make doRequest send a GET.
     */
    public String send(String urlStr, Map<String, String> headers, byte[] data, String contentType)
            throws URISyntaxException, IOException {
        return doRequest(urlStr, headers, data, contentType);
    }

    public String get(String urlStr, Map<String, String> headers)
            throws URISyntaxException, IOException {
        if (debug) {
            Log.d(TAG, "GETTING:" + urlStr);
        }

        String resp = doRequest(urlStr, headers, null, null);

        if (debug) {
            Log.d(TAG, "RESPONSE:" + resp);
        }

        return resp;
    }

    private String doRequest(String urlStr, Map<String, String> headers, byte[] data, String contentType)
            throws URISyntaxException, IOException {
        HttpURLConnection connection;
        OutputStream out;
        InputStream in;
        String response;

        // Cleared before any attempt, so a call that fails for an ordinary reason leaves the flag
        // false.
        ServerCache.requestIntercepted = false;
        // Only I/O failures are retried; the first attempt always runs
        for (int i = 0; ; ) {
            out = null;
            in = null;
            IOException ex = null;
            IOException statusError = null;
            try {
                // Each attempt opens a new connection, so a retry starts from scratch.
                connection = openConnection(urlStr, headers);
                if (data != null) {
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", contentType != null ? contentType : "application/x-www-form-urlencoded");
                    out = new DataOutputStream(connection.getOutputStream());
                    out.write(data);
                    out.flush();
                }
                int statusCode = connection.getResponseCode();
                if (debug) {
                    Log.d(TAG, "Request response Code: " + statusCode);
                }

                // Read after getResponseCode, so it is the URL where any followed redirects ended.
                // A GET uses the connection's default redirect setting, because only the POST
                // branch sets it explicitly.
                String finalUrl = connection.getURL().toString();
                if (statusCode == 401) {
                    // This is caught by the first catch below and rethrown as is, so it is not
                    // retried.
                    throw new ModelException("unauthorized");
                }

                if (statusCode != 200) {
                    // An unexpected status code fails at once, without a retry
                    statusError = new IOException("Request response code:" + statusCode);
                } else {
                    // A redirect to another URL means the request was intercepted
                    if (!finalUrl.equals(urlStr)) {
                        // The URLs are compared as exact strings, so an ending that differs only
                        // by a trailing slash also sets the flag.
                        ServerCache.requestIntercepted = true;
                        // The message is the final URL. The first catch rethrows it unchanged, so
                        // there is no retry.
                        throw new ModelIoException(finalUrl);
                    }

                    in = new BufferedInputStream(connection.getInputStream());

                    if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                        in = new GZIPInputStream(in);
                    }

                    // The body is read whole and decoded as UTF-8 before the JSON check below.
                    byte[] bytes = readBytes(in);
                    response = new String(bytes, "UTF-8");
                    // JSON endpoints answering with something else were intercepted as well
                    if (isJsonEndpoint(urlStr) && !response.startsWith("{")) {
                        ServerCache.requestIntercepted = true;
                        // JSONException is not an IOException, so the Throwable catch turns it
                        // into an IOException whose message is the final URL, without a retry.
                        // Leading whitespace or a JSON array also fails this check.
                        throw new JSONException(finalUrl);
                    }
                    return response;
                }
            } catch (ModelException | ModelIoException | ModelEmptyException me) {
                // All three model exception types pass through unchanged and are never retried.
                throw me;
            } catch (IOException e) {
                ex = e;
            } catch (Throwable t) {
                if (debug) {
                    Log.w(TAG, "Request " + urlStr + " exception:\r\n" + t.getMessage());
                }

                // Only the message survives, so callers see an IOException whatever the original
                // type was.
                throw new IOException(t.getMessage());
            } finally {
                if (in != null) {
                    closeQuietly(in);
                }

                if (out != null) {
                    closeQuietly(out);
                }
            }
            if (statusError != null) {
                throw statusError;
            }
            // Trace with retryCount 2: a first I/O failure gives i = 1 and a retry; a second gives
            // i = 2 and that exception is thrown. With retryCount 0 or less there is still one
            // attempt, since the check comes after it.
            i++;
            if (i >= retryCount) {
                throw ex;
            }
        }
    }

    /**
     * Matches by substring against the ping and servers paths of the API the factory returns on
     * each call. If the factory throws, the URL counts as non-JSON and the body check is skipped.
     */
    private boolean isJsonEndpoint(String urlStr) {
        try {
            ServerApi api = ApiFactory.create();
            return urlStr.contains(api.getPingPath()) || urlStr.contains(api.getServersPath());
        } catch (ApiException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Changes every later request of the shared instance, and the next doRequest call already uses
     * it.
     */
    public JsonHttpClient setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    /**
     * Takes effect from the next openConnection; 0 means no time limit for HttpURLConnection.
     */
    public JsonHttpClient setTimeout(int timeout) {
        this.timeout = timeout;

        return this;
    }

    private HttpURLConnection openConnection(String urlStr, Map<String, String> headers)
            throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, IOException {

        // Only the first connection of this client installs the defaults, and they apply to every
        // HttpsURLConnection the process opens afterwards.
        if (sslSocketFactory == null) {
            sslSocketFactory = createSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            // The verifier is built before the setter runs, so it captures the previous default.
            HttpsURLConnection.setDefaultHostnameVerifier(new NonNullHostnameVerifier());
        }

        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setReadTimeout(timeout);
        connection.setConnectTimeout(timeout);
        // Caller headers are set after this line and can replace the User-Agent.
        connection.setRequestProperty("User-Agent", "All-Connected");

        if (headers != null) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }
        return connection;
    }

    /**
     * Reads the stream to its end into an exactly sized array. The buffer grows to 1024, then
     * 3072, then 7168 bytes, each step adding its own size plus 1024. The result is cut to the
     * bytes read, so an empty stream gives a zero-length array.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        byte[] bytes = new byte[0];
        int pos = 0;
        while (pos < Integer.MAX_VALUE) {
            int count;
            if (pos >= bytes.length) {
                // Grow the buffer by its own size plus 1024 bytes
                count = Math.min(Integer.MAX_VALUE - pos, bytes.length + 1024);
                if (bytes.length < pos + count) {
                    bytes = Arrays.copyOf(bytes, pos + count);
                }
            } else {
                count = bytes.length - pos;
            }
            int c = inputStream.read(bytes, pos, count);
            if (c >= 0) {
                pos += c;
                continue;
            }
            if (bytes.length != pos) {
                bytes = Arrays.copyOf(bytes, pos);
            }
            break;
        }
        return bytes;
    }

    /**
     * Close failures are printed and not thrown, so they never replace the response or the
     * exception in flight.
     */
    public static void closeQuietly(Closeable input) {
        if (input == null) return;

        try {
            input.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Rejects a null hostname and otherwise returns the platform verifier's answer.
     */
    private static class NonNullHostnameVerifier implements HostnameVerifier {
        // the platform's verifier, taken before this one is installed as the default
        private final HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return hostname != null && platform.verify(hostname, session);
        }
    }

    private SSLSocketFactory createSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        SSLContext context = SSLContext.getInstance("SSL");
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore selects the platform's default trust store; its first manager is used as
        // the X509 delegate.
        factory.init((KeyStore) null);
        final X509TrustManager platform = (X509TrustManager) factory.getTrustManagers()[0];

        TrustManager[] tm = {
                new X509TrustManager() {

                    @Override
                    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
                            throws CertificateException {
                        // Client chains are only logged, and only when both flags are on; nothing
                        // is thrown.
                        if (checkCertValidity && debug) {
                            Log.w(TAG, "Client certificate checking:" + authType);
                        }
                    }

                    @Override
                    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType)
                            throws CertificateException {
                        // A chain the platform rejects fails here first; the date check runs only
                        // on a chain that passed.
                        platform.checkServerTrusted(chain, authType);
                        if (checkCertValidity) {
                            try {
                                // The leaf certificate's dates are checked against the current
                                // time, and any failure becomes one CertificateException.
                                chain[0].checkValidity();
                            } catch (Exception e) {
                                throw new CertificateException("Server certificate not valid or trusted.");
                            }
                        }
                    }

                    @Override
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return platform.getAcceptedIssuers();
                    }
                }
        };

        // No key managers are given, so no client certificate is offered; the trust manager above
        // is the only one used.
        context.init(null, tm, new java.security.SecureRandom());
        return context.getSocketFactory();
    }
}
