// Stand-in for the connector framework's common library (not served by any registry): only the members the connectors call.
package com.ixvifen.icf.common;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * JSON over HTTP with httpclient 4. Each call returns the response body whatever the status. An
 * I/O failure is thrown as a RuntimeException whose cause is the I/O exception.
 */
public final class HttpClientUtil {
    /** The connect and read timeout of the calls whose caller gives none. */
    private static final int TIMEOUT_MILLIS = 10000;

    private HttpClientUtil() {
    }

    public static String postJson(String url, String json, Map<String, String> headers) {
        return execute(new HttpPost(url), json, headers, TIMEOUT_MILLIS).getData();
    }

    public static CustomResponse sendPostRequest(String url, String json, Map<String, String> headers, int timeoutMillis) {
        return execute(new HttpPost(url), json, headers, timeoutMillis);
    }

    public static String doPut(String url, String json, Map<String, String> headers) {
        return execute(new HttpPut(url), json, headers, TIMEOUT_MILLIS).getData();
    }

    /** A DELETE carrying a JSON body. */
    public static String doDeleteString(String url, String json, Map<String, String> headers, boolean logResponse,
                                        int timeoutMillis) {
        HttpEntityEnclosingRequestBase delete = new HttpEntityEnclosingRequestBase() {
            @Override
            public String getMethod() {
                return "DELETE";
            }
        };
        delete.setURI(URI.create(url));
        return execute(delete, json, headers, timeoutMillis).getData();
    }

    private static CustomResponse execute(HttpEntityEnclosingRequestBase request, String json,
                                          Map<String, String> headers, int timeoutMillis) {
        request.setConfig(RequestConfig.custom().setConnectTimeout(timeoutMillis)
                .setSocketTimeout(timeoutMillis).build());
        if (headers != null) {
            headers.forEach(request::setHeader);
        }
        request.setEntity(new StringEntity(json == null ? "" : json, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            String data = response.getEntity() == null ? null
                    : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            return new CustomResponse(response.getStatusLine().getStatusCode(), data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static final class CustomResponse {
        private final int httpStatusCode;
        private final String data;

        public CustomResponse(int httpStatusCode, String data) {
            this.httpStatusCode = httpStatusCode;
            this.data = data;
        }

        public int getHttpStatusCode() {
            return httpStatusCode;
        }

        public String getData() {
            return data;
        }
    }
}
