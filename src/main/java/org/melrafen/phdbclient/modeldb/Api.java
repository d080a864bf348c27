/*
 * Runs one HTTP request off the event thread. buildConnection configures the request from mUrl,
 * mMethod and the header map, doInBackground reads the status, message and body, and the
 * subclass's buildResponse turns them into a Response. SwingWorker keeps any exception and
 * rethrows it from get() wrapped in an ExecutionException.
 */
package org.melrafen.phdbclient.modeldb;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingWorker;

import org.apache.commons.io.IOUtils;
import org.melrafen.phdbclient.modeldb.annotation.ModelDbApi;
import org.melrafen.phdbclient.preferences.SystemProperty;

/**
 * One request to the model database server, run as a SwingWorker. The entries of mHeaderMap go
 * out as request headers; classes tagged @ModelDbApi(useToken = true) also send the login token
 * as the header "pw".
 */
public abstract class Api extends SwingWorker<Response, Void> {

    protected Map<String, Object> mHeaderMap = new HashMap<String, Object>();
    protected Map<String, Object> mParameterMap = new HashMap<String, Object>();
    protected final String mUrl;
    protected final String mMethod;

    public Api(String url, String method) {
        mUrl = url;
        mMethod = method;
    }

    protected abstract Response buildResponse(int code, String message, String payload) throws Exception;

    @Override
    protected Response doInBackground() throws Exception {
        // The method is upper-cased first, so "post" is sent as POST; an unknown method name makes
        // setRequestMethod throw a ProtocolException.
        HttpURLConnection conn = buildConnection(mMethod.toUpperCase());
        try {
            int code = conn.getResponseCode();
            String message = conn.getResponseMessage();
            // Statuses of 400 and up carry their body on the error stream, which can be null; null
            // becomes an empty payload. The body is always decoded as UTF-8, whatever charset the
            // server names.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String payload = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            return buildResponse(code, message, payload);
        } finally {
            conn.disconnect();
        }
    }

    protected HttpURLConnection buildConnection(String method) throws MalformedURLException, IOException {
        ModelDbApi tag = getClass().getAnnotation(ModelDbApi.class);
        if (tag != null && tag.useToken()) {
            // The token is put into the header map itself, so it stays there for any later
            // connection this object builds.
            mHeaderMap.put("pw", ModelDb.getInstance().getToken());
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        // Five seconds to connect and thirty to read; either timeout surfaces as an IOException
        // from getResponseCode or from the stream reads.
        conn.setConnectTimeout(5 * 1000);
        conn.setReadTimeout(30 * 1000);
        conn.setUseCaches(false);
        conn.setRequestMethod(method);
        // Set before the map's entries, so a "User-Agent" entry in mHeaderMap replaces this value.
        conn.setRequestProperty("User-Agent", SystemProperty.userAgent());
        for (Map.Entry<String, Object> entry : mHeaderMap.entrySet()) {
            // Entries with a null value are skipped; every other value is sent as its toString().
            if (entry.getValue() != null) {
                conn.setRequestProperty(entry.getKey(), entry.getValue().toString());
            }
        }
        return conn;
    }
}
