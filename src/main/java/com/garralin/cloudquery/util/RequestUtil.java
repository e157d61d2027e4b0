/*
 * Sends HTTP GET and POST requests with Apache HttpClient and returns the reply body as a String,
 * a fastjson JSONObject, a Result or raw bytes; it also reads a client IP from a servlet request.
 * The String and JSON senders build a new client on each call and close it before returning.
 * sendHttpRequestSync reuses the pooled static CLIENT instead, and sendHttpRequestAsync starts,
 * waits on and closes its own async client. The three Result overloads call sendHttpRequest2 and
 * map the reply's status field to a success or a failure. Every sender that supports GET turns
 * form params into a query string in the same way, and each one releases responses through the
 * quiet close helper.
 */
package com.garralin.cloudquery.util;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 请求工具类
 */
public class RequestUtil {

    private static final Logger logger = LoggerFactory.getLogger(RequestUtil.class);

    /**
     * 创建请求客户端
     *
     * @return
     */
    public static CloseableHttpClient createHttpClient() {
        // Pool limits are at most 3000 open connections overall and 1000 to any single route. In
        // this class they apply only to the shared CLIENT, which is the only value built by this
        // method here.
        PoolingHttpClientConnectionManager man = new PoolingHttpClientConnectionManager();
        man.setMaxTotal(3000);
        man.setDefaultMaxPerRoute(1000);
        // Only clients built here get config(); the per-call clients made with
        // HttpClientBuilder.create() further down use HttpClient's defaults.
        return HttpClients.custom().setConnectionManager(man).setDefaultRequestConfig(config()).build();
    }

    /**
     * Timeouts are in milliseconds: 15 s to lease a connection from the pool, 15 s to connect, and
     * 60 s of socket inactivity while waiting for data.
     */
    public static RequestConfig config() {
        // 设置请求和链接超时，单位毫秒
        return RequestConfig.custom()
                .setConnectionRequestTimeout(15000)
                .setConnectTimeout(15000)
                .setSocketTimeout(60000)
                .build();
    }


    ///复用client
    private static final CloseableHttpClient CLIENT = createHttpClient();

    /**
     * 得到远程主机IP地址
     *
     * @param request
     * @return
     */
    public static String getRemoteHost(HttpServletRequest request) {
        // Sources are tried in order: x-forwarded-for, Proxy-Client-IP, WL-Proxy-Client-IP, then
        // the socket's remote address. A header is skipped when it is null, empty or "unknown" in
        // any letter case. The x-forwarded-for value is returned whole, so behind several proxies
        // it can be a comma-separated list.
        String ip = request.getHeader("x-forwarded-for");
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        // Only the exact spelling 0:0:0:0:0:0:0:1 of the IPv6 loopback is rewritten to 127.0.0.1.
        // Every other address, including other spellings, passes through unchanged.
        return ip.equals("0:0:0:0:0:0:0:1") ? "127.0.0.1" : ip;
    }

    /**
     * Reads the whole entity as UTF-8 text. A null response gives null, and any exception while
     * reading is logged and also gives null, so callers see a failed read as a missing body.
     */
    private static String getHttpEntityContent(HttpResponse response) {
        if (response == null) { return null; }

        try {
            return EntityUtils.toString(response.getEntity(), "utf-8");
        } catch (Exception ex) {
            logger.error("", ex);
        }

        return null;
    }

    /**
     * 发送http请求(该方法返回result)
     *
     * @param host
     * @param methodPath
     * @param formparams
     * @param head
     * @param post
     * @return
     * @throws Exception
     */
    public static result.Result sendHttpRequest(String host, String methodPath, List<NameValuePair> formparams, Map<String, String> head, boolean post) throws Exception {
        // Status is matched case-insensitively. OK yields data, FAILURE yields message, and
        // anything else, including a missing status or body, becomes a generic failure naming
        // methodPath.
        JSONObject json = sendHttpRequest2(host + methodPath, formparams, head, post);
        // A null JSON object is replaced with an empty one so the status lookups below return null
        // rather than throwing.
        if (json == null) { json = new JSONObject(); }
        if ("OK".equalsIgnoreCase(json.getString("status"))) {
            return result.ResultGenerator.genSuccessResult(json.get("data"));
        } else if ("FAILURE".equalsIgnoreCase(json.getString("status"))) {
            return result.ResultGenerator.genFailResult(json.getString("message"));
        } else {
            return result.ResultGenerator.genFailResult(methodPath + "请求异常");
        }
    }

    /**
     * 发送http请求(该方法返回result)
     *
     * @param url
     * @param formparams
     * @param head
     * @param post
     * @return
     * @throws Exception
     */
    public static result.Result sendHttpRequest(String url, List<NameValuePair> formparams, Map<String, String> head, boolean post) throws Exception {
        // Applies the same status mapping as the host/methodPath overload, but the generic failure
        // message names the full url.
        JSONObject json = sendHttpRequest2(url, formparams, head, post);
        if (json == null) { json = new JSONObject(); }
        if ("OK".equalsIgnoreCase(json.getString("status"))) {
            return result.ResultGenerator.genSuccessResult(json.get("data"));
        } else if ("FAILURE".equalsIgnoreCase(json.getString("status"))) {
            return result.ResultGenerator.genFailResult(json.getString("message"));
        } else {
            return result.ResultGenerator.genFailResult(url + "请求异常");
        }
    }

    /**
     * 发送http请求(该方法返回result)
     *
     * @param url
     * @param jsonStr
     * @param head
     * @return
     * @throws Exception
     */
    public static result.Result sendHttpRequest(String url, String jsonStr, Map<String, String> head) throws Exception {
        // Posts jsonStr as the raw body through the string-body sendHttpRequest2, then maps the
        // reply's status the same way as the form overloads.
        JSONObject json = sendHttpRequest2(url, jsonStr, head);
        if (json == null) { json = new JSONObject(); }
        if ("OK".equalsIgnoreCase(json.getString("status"))) {
            return result.ResultGenerator.genSuccessResult(json.get("data"));
        } else if ("FAILURE".equalsIgnoreCase(json.getString("status"))) {
            return result.ResultGenerator.genFailResult(json.getString("message"));
        } else {
            return result.ResultGenerator.genFailResult(url + "请求异常");
        }
    }

    /**
     * 请求服务返回字符串
     *
     * @param url
     * @param formparams
     * @param head
     * @param post
     * @return
     * @throws Exception
     */
    public static String sendHttpRequestStr(String url, List<NameValuePair> formparams, Map<String, String> head,
                                            boolean post) throws Exception {
        // Each call gets its own client, which the finally block closes after the response, so no
        // connection outlives the call.
        CloseableHttpClient client = HttpClientBuilder.create().build();
        CloseableHttpResponse response = null;
        try {
            if (post) {
                HttpPost httpPost = new HttpPost();
                if (head != null) {
                    for (Map.Entry<String, String> kv : head.entrySet()) {
                        httpPost.setHeader(kv.getKey(), kv.getValue());
                    }
                }
                // URI.create throws IllegalArgumentException for a malformed url, and it
                // propagates because this method has no catch.
                httpPost.setURI(URI.create(url));
                // 设置参数
                UrlEncodedFormEntity paramEntity = new UrlEncodedFormEntity(formparams, "UTF-8");
                // POST sends formparams as an application/x-www-form-urlencoded UTF-8 body and
                // adds no query string to url.
                httpPost.setEntity(paramEntity);
                response = client.execute(httpPost);
            } else {
                HttpGet httpGet = new HttpGet();
                if (head != null) {
                    for (Map.Entry<String, String> kv : head.entrySet()) {
                        httpGet.setHeader(kv.getKey(), kv.getValue());
                    }
                }
                // 设置参数
                if (formparams != null && formparams.size() > 0) {
                    url += "?";
                    int count = 0;
                    for (NameValuePair item : formparams) {
                        count++;
                        String value = item.getValue();
                        // Only non-blank values are encoded; names and blank values are appended as
                        // they are, and null as empty. Example: [q="a b", p=""] gives url?q=a+b&p=.
                        if (StringUtils.isNotBlank(value)) {
                            value = URLEncoder.encode(value, "utf-8");
                        }
                        url += item.getName() + "=" + StringUtils.defaultString(value);
                        // count gives the position in the list, so '&' goes between pairs but
                        // never after the last one. With 3 pairs, '&' follows pairs 1 and 2 only.
                        if (count < formparams.size()) {
                            url += "&";
                        }
                    }
                }

                // A name, or a blank value left unencoded, that holds a character not allowed in a
                // URI makes URI.create throw. Example: [p=" "] puts a raw space into the url.
                httpGet.setURI(URI.create(url));
                response = client.execute(httpGet);
            }

            // The status code is not checked, so the body of an error reply is returned like any
            // other. The result is null only when reading failed.
            return getHttpEntityContent(response);
        } finally {
            // The response is closed before the client. close swallows exceptions, so a failure
            // closing the first cannot stop the second.
            close(response);
            close(client);
        }
    }

    /**
     * 请求服务返回json
     *
     * @param url
     * @param formparams
     * @param head
     * @param post
     * @return
     * @throws Exception
     */
    public static JSONObject sendHttpRequest2(String url, List<NameValuePair> formparams, Map<String, String> head,
                                              boolean post) throws Exception {
        // Builds the request exactly as sendHttpRequestStr does, but parses the body as a JSON
        // object.
        CloseableHttpClient client = HttpClientBuilder.create().build();
        CloseableHttpResponse response = null;
        try {
            if (post) {
                HttpPost httpPost = new HttpPost();
                if (head != null) {
                    for (Map.Entry<String, String> kv : head.entrySet()) {
                        httpPost.setHeader(kv.getKey(), kv.getValue());
                    }
                }
                httpPost.setURI(URI.create(url));
                // 设置参数
                UrlEncodedFormEntity paramEntity = new UrlEncodedFormEntity(formparams, "UTF-8");
                httpPost.setEntity(paramEntity);
                response = client.execute(httpPost);
            } else {
                HttpGet httpGet = new HttpGet();
                if (head != null) {
                    for (Map.Entry<String, String> kv : head.entrySet()) {
                        httpGet.setHeader(kv.getKey(), kv.getValue());
                    }
                }
                // 设置参数
                if (formparams != null && formparams.size() > 0) {
                    url += "?";
                    int count = 0;
                    for (NameValuePair item : formparams) {
                        count++;
                        String value = item.getValue();
                        if (StringUtils.isNotBlank(value)) {
                            value = URLEncoder.encode(value, "utf-8");
                        }
                        url += item.getName() + "=" + StringUtils.defaultString(value);
                        if (count < formparams.size()) {
                            url += "&";
                        }
                    }
                }

                httpGet.setURI(URI.create(url));
                response = client.execute(httpGet);
            }

            String httpEntityContent = getHttpEntityContent(response);

            // Text that is not a JSON object makes fastjson throw out of this method. The Result
            // overloads handle only a null return, which they treat as a generic failure.
            return JSONObject.parseObject(httpEntityContent);
        } finally {
            close(response);
            close(client);
        }
    }


    /**
     * 请求服务返回json
     *
     * @param url
     * @param bodyData
     * @param head
     * @return
     */
    public static JSONObject sendHttpRequest2(String url, String bodyData, Map<String, String> head)
            throws Exception {
        // Always sends a POST: bodyData goes out unchanged in a UTF-8 StringEntity, which is typed
        // text/plain. A Content-Type header passed in head takes the place of that type.
        CloseableHttpClient client = HttpClientBuilder.create().build();
        CloseableHttpResponse response = null;
        try {
            HttpPost httpPost = new HttpPost();
            if (head != null) {
                for (Map.Entry<String, String> kv : head.entrySet()) {
                    httpPost.setHeader(kv.getKey(), kv.getValue());
                }
            }
            httpPost.setURI(URI.create(url));
            // 设置参数
            StringEntity paramEntity = new StringEntity(bodyData, "UTF-8");
            httpPost.setEntity(paramEntity);
            response = client.execute(httpPost);

            String httpEntityContent = getHttpEntityContent(response);

            return JSONObject.parseObject(httpEntityContent);
        } finally {
            close(response);
            close(client);
        }

    }

    /**
     * 同步请求
     *
     * @param url        请求地址
     * @param formparams 请求参数
     * @param post       请求方式
     * @return
     */
    public static byte[] sendHttpRequestSync(String id, String url, List<NameValuePair> formparams,
                                             Map<String, String> head, boolean post) {

        // Uses the shared pooled CLIENT, which must stay open, so only the response is closed,
        // returning its connection to the pool. Errors never propagate: a non-200 status and any
        // exception are both logged with the url and give null.
        CloseableHttpResponse response = null;
        try {
            if (post) {
                HttpPost httpPost = new HttpPost();
                if (head != null) {
                    for (Map.Entry<String, String> kv : head.entrySet()) {
                        httpPost.setHeader(kv.getKey(), kv.getValue());
                    }
                }
                httpPost.setURI(URI.create(url));
                // 设置参数
                UrlEncodedFormEntity paramEntity = new UrlEncodedFormEntity(formparams, "UTF-8");
                httpPost.setEntity(paramEntity);
                response = CLIENT.execute(httpPost);
            } else {
                HttpGet httpGet = new HttpGet();
                if (head != null) {
                    for (Map.Entry<String, String> kv : head.entrySet()) {
                        httpGet.setHeader(kv.getKey(), kv.getValue());
                    }
                }
                // 设置参数
                if (formparams != null && formparams.size() > 0) {
                    url += "?";
                    int count = 0;
                    for (NameValuePair item : formparams) {
                        count++;
                        String value = item.getValue();
                        if (StringUtils.isNotBlank(value)) {
                            value = URLEncoder.encode(value, "utf-8");
                        }
                        url += item.getName() + "=" + StringUtils.defaultString(value);
                        if (count < formparams.size()) {
                            url += "&";
                        }
                    }
                }
                httpGet.setURI(URI.create(url));
                response = CLIENT.execute(httpGet);
            }

            // Only status 200 counts as success, so a 201 or 204 also returns null. On success the
            // whole entity is buffered into memory.
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                return EntityUtils.toByteArray(entity);
            } else {
                logger.error("请求 url" + url + "==>" + statusCode);
                return null;
            }
        } catch (Exception ex) {
            logger.error("请求 url" + url + "==>" + ex.getMessage());
            return null;
        } finally {
            close(response);
        }
    }

    /**
     * 异步请求
     *
     * @param url
     * @param formparams
     * @param head
     * @param post
     * @return
     */
    public static byte[] sendHttpRequestAsync(String url, List<NameValuePair> formparams, Map<String, String> head,
                                              boolean post) {
        // ref is the only way the body leaves the callback, which runs on the async client's own
        // thread. It stays unset unless completed reads a streaming entity.
        final ObjectReference ref = new ObjectReference();
        CloseableHttpAsyncClient httpClient = null;

        try {
            // A new async client is created and started on every call and closed in the finally
            // block, so its I/O threads end with the call.
            httpClient = HttpAsyncClients.createDefault();
            httpClient.start();

            // The count is 1 and each of completed, failed and cancelled counts it down. await has
            // no timeout, so the wait ends only through one of those callbacks or an interrupt.
            final CountDownLatch latch = new CountDownLatch(1);
            HttpUriRequest httpUriRequest = null;
            if (post) {
                HttpPost httpPost = new HttpPost();
                if (head != null) {
                    for (Map.Entry<String, String> kv : head.entrySet()) {
                        httpPost.setHeader(kv.getKey(), kv.getValue());
                    }
                }
                httpPost.setURI(URI.create(url));
                // 设置参数
                UrlEncodedFormEntity paramEntity = new UrlEncodedFormEntity(formparams, "UTF-8");
                httpPost.setEntity(paramEntity);
                httpUriRequest = httpPost;
            } else {
                HttpGet httpGet = new HttpGet();
                if (head != null) {
                    for (Map.Entry<String, String> kv : head.entrySet()) {
                        httpGet.setHeader(kv.getKey(), kv.getValue());
                    }
                }
                // 设置参数
                if (formparams != null && formparams.size() > 0) {
                    url += "?";
                    int count = 0;
                    for (NameValuePair item : formparams) {
                        count++;
                        String value = item.getValue();
                        if (StringUtils.isNotBlank(value)) {
                            value = URLEncoder.encode(value, "utf-8");
                        }
                        url += item.getName() + "=" + StringUtils.defaultString(value);
                        if (count < formparams.size()) {
                            url += "&";
                        }
                    }
                }
                httpGet.setURI(URI.create(url));
                httpUriRequest = httpGet;
            }

            // execute returns at once and its Future is not kept; the result arrives only through
            // this callback.
            httpClient.execute(httpUriRequest, new FutureCallback<HttpResponse>() {
                @Override
                public void completed(HttpResponse httpResponse) {
                    try {
                        HttpEntity entity = httpResponse.getEntity();

                        // Only a non-null streaming entity is read. Any other response leaves ref
                        // unset.
                        if (entity != null && entity.isStreaming()) {
                            InputStream stream = entity.getContent();
                            if (stream != null) {
                                ref.setObj(streamToByte(stream));
                                stream.close();
                            }
                        }
                    } catch (IOException e) {
                        // The wrapped IOException is raised on the client's callback thread, not
                        // to the caller of sendHttpRequestAsync.
                        throw new RuntimeException(e);
                    } finally {
                        // 读取失败时也要放行等待线程
                        latch.countDown();
                    }
                }

                // Connection and protocol errors arrive here, and the waiting thread is released
                // with ref unset.
                public void failed(Exception e) {
                    logger.error("截图失败", e);
                    latch.countDown();
                }

                public void cancelled() {
                    logger.error("截图取消");
                    latch.countDown();

                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                // On interrupt, this returns whatever ref holds so far, which may be null, and
                // keeps the thread's interrupt status for the caller.
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            return (byte[]) ref.getObj();
        } catch (Exception ex) {
            // Covers failures while starting the client or building the request, such as a bad URI
            // or an encoding error. These return null rather than throw.
            logger.error("截图失败", ex);

            return null;
        } finally {
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (Exception ex) {
                    logger.error("http client close 异常", ex);
                }
            }
        }
    }

    /**
     * Copies the stream into memory in reads of up to 10240 bytes until read signals the end.
     * Example: a 25000-byte body, if each read fills the buffer, takes reads of 10240, 10240 and
     * 4520 bytes, then -1 ends the loop. The caller closes instream.
     */
    private static byte[] streamToByte(InputStream instream) throws IOException {
        ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
        int bufferLen = 1024 * 10;
        byte[] buffer = new byte[bufferLen];
        int count = 0;
        while ((count = instream.read(buffer, 0, bufferLen)) > 0) {
            byteArr.write(buffer, 0, count);
        }

        byte[] bytes = byteArr.toByteArray();
        byteArr.close();
        return bytes;
    }

    /**
     * Exceptions thrown by close are dropped. Only Errors, the remaining Throwables, pass through.
     */
    private static void close(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
            }
        }
    }

}
