/*
 * Sends GET and POST requests through one shared pooled Apache HttpClient and returns the response
 * body as a String or byte array, or null for any non-200 status or any exception. Each public do*
 * method builds a request with one of the private build* helpers, executes it on CLIENT, reads the
 * entity only when the status is 200, and passes the response to MyUtil.close in finally. The
 * build* overloads taking a Map split off any query already in the url, decode its pairs through
 * toMap and merge them with the extra parameters via URIBuilder. The overloads taking a List
 * append the pairs directly. Every request carries the same 15-second timeouts from config().
 */
package com.garralin.cloudquery.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtil {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

    /**
     * 请求返回码
     */
    private static final int OK_CODE = 200;
    /**
     * The callers log 404 at debug level in doGetString, doPostBytes and the debug-flag
     * doGetBytes; only that doGetBytes also logs 204 at debug. The other callers treat both as
     * errors.
     */
    private static final int NODATA_CODE = 204;
    private static final int NOTEXIST_CODE = 404;

    /**
     * The pool allows 2000 connections in total and 2000 per route, so a single host can take the
     * whole pool. Retries and redirect following are off, so a 3xx comes back as a non-200 status
     * and the callers return null. Marking the manager shared means closing the client does not
     * shut the pool down.
     */
    public static CloseableHttpClient createHttpClient() {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
        manager.setMaxTotal(2000);
        manager.setDefaultMaxPerRoute(2000);
        // These calls run once, on the new and still empty pool, while the client is built; they
        // set up no periodic eviction.
        manager.closeExpiredConnections();
        manager.closeIdleConnections(30, TimeUnit.SECONDS);
        return HttpClients.custom()
                .setConnectionManager(manager)
                .setDefaultRequestConfig(config())
                .disableAutomaticRetries()
                .disableRedirectHandling()
                .setConnectionManagerShared(true)
                .build();
    }

    /**
     * A new config is built on each call, with 15000 ms each for leasing a pooled connection,
     * connecting, and waiting between data packets. The build* helpers set it on every request,
     * with the same values as the client default.
     */
    public static RequestConfig config() {
        return RequestConfig.custom()
                .setConnectionRequestTimeout(15000)
                .setConnectTimeout(15000)
                .setSocketTimeout(15000)
                .build();
    }

    /**
     * One client is shared by every request in the JVM. It is created when the class loads and is
     * never closed here.
     */
    private static final CloseableHttpClient CLIENT = createHttpClient();

    /**
     * Values are URL-encoded as UTF-8 here but keys are not, and the List overload of buildHttpGet
     * appends both to the url as they are. For example, {q: "a b"} becomes url?q=a+b. A null value
     * makes URLEncoder throw, which lands in the catch block. The body is decoded as UTF-8 only
     * for status 200; 404 is logged at debug, and other statuses and exceptions at error, each
     * returning null.
     */
    public static String doGetString(String url,
                                     Map<String, String> param,
                                     Map<String, String> header){
        CloseableHttpResponse response = null;
        try {
            List<NameValuePair> formparams = new ArrayList<>();
            if(param!=null){
                for(Map.Entry<String,String> kv:param.entrySet()){
                    formparams.add(new BasicNameValuePair(kv.getKey(), URLEncoder.encode(kv.getValue(), "UTF-8")));
                }
            }
            HttpGet httpGet = buildHttpGet(url,formparams,header);
            response = CLIENT.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode ==OK_CODE){
                return EntityUtils.toString(response.getEntity(), "utf-8");
            }else if(statusCode==NOTEXIST_CODE){
                logger.debug("请求 url"+url+"==>"+statusCode);
                return null;
            }else{
                logger.error("请求 url"+url+"==>"+statusCode);
                return null;
            }
        } catch (Exception ex) {
            logger.error("请求 url"+url+"==>"+ex.getMessage());
            return null;
        } finally {
            // The response goes to MyUtil.close on every path, including when it is still null
            // because execute threw.
            MyUtil.close(response);
        }
    }

    /**
     * The parameters are not sent as a form body: the List overload of buildHttpPost adds them to
     * the URI query through URIBuilder, which encodes them, so values are passed raw here, unlike
     * in doGetString. Only status 200 returns the UTF-8 body; every other status, 404 included, is
     * logged as an error and gives null.
     */
    public static String doPostString(String url,
                                      Map<String, String> param,
                                      Map<String, String> header){
        CloseableHttpResponse response = null;
        try {
            List<NameValuePair> formparams = new ArrayList<>();
            if(param!=null){
                for(Map.Entry<String,String> kv:param.entrySet()){
                    formparams.add(new BasicNameValuePair(kv.getKey(), kv.getValue()));
                }
            }
            HttpPost httpPost = buildHttpPost(url,formparams,header);
            response = CLIENT.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode==OK_CODE){
                return EntityUtils.toString(response.getEntity(), "utf-8");
            }else{
                logger.error("请求 url"+url+"==>"+statusCode);
                return null;
            }
        } catch (Exception ex) {
            logger.error("请求 url"+url+"==>"+ex.getMessage());
            return null;
        } finally {
            MyUtil.close(response);
        }
    }

    /**
     * Splits the url at its last "?" so that URIBuilder starts from the bare path. The param
     * entries are added first, then each "&"-separated piece of the original query is decoded by
     * toMap and added again, so the caller's params come before the url's own. For example,
     * ("/p?a=1", {b:"2"}) builds /p?b=2&a=1. Pieces without "=" are dropped.
     */
    private static HttpGet buildHttpGet(String url,
                                Map<String, String> param,
                                Map<String, String> header,
                                        boolean debug) throws URISyntaxException {
        String flag = "?";
        String urlParams = null;
        if(url.contains(flag)){
            urlParams = url.substring(url.lastIndexOf(flag) + 1);
            url = url.substring(0, url.lastIndexOf(flag));
        }

        URIBuilder builder = new URIBuilder(url);
        if(param!=null) {
            param.forEach(builder::addParameter);
        }
        if(MyUtil.isNotEmpty(urlParams)){
            String flag1 = "&";
            Arrays.stream(urlParams.split(flag1))
                    .filter(MyUtil::isNotEmpty)
                    .map(HttpClientUtil::toMap)
                    .filter(Objects::nonNull)
                    .forEach(map -> map.forEach(builder::addParameter));
        }
        URI uri = builder.build();
        HttpGet httpGet = new HttpGet(uri);
        httpGet.setConfig(config());
        if(header!=null) {
            header.forEach(httpGet::setHeader);
        }
        // This is set after the caller's headers, and setHeader replaces any Accept-Language the
        // caller passed.
        httpGet.setHeader("Accept-Language","zh-cn,zh;q=0.5");
        return httpGet;
    }

    /**
     * Joins the pairs onto the url by plain string concatenation with no encoding, so values must
     * already be encoded, and URI.create throws IllegalArgumentException on characters that are
     * not legal in a URI. For the pairs a=1 and b=2 the url becomes url?a=1&b=2; the count check
     * keeps a trailing "&" off. Unlike the Map overload, no Accept-Language header is set.
     */
    private static HttpGet buildHttpGet(String url,
                                        List<NameValuePair> formparams,
                                        Map<String, String> header) throws URISyntaxException {
        if(formparams!=null&&formparams.size()>0){
            url += "?";
            int count = 0;
            for(NameValuePair item:formparams){
                count++;
                url+=item.getName()+"="+item.getValue();
                if(count<formparams.size()){
                    url+="&";
                }
            }
        }
        HttpGet httpGet = new HttpGet(URI.create(url));
        httpGet.setConfig(config());
        if(header!=null) {
            header.forEach(httpGet::setHeader);
        }

        return httpGet;
    }

    /**
     * Splits and merges the query the same way as the Map overload of buildHttpGet. The result is
     * a POST with every parameter in the URI and no body; doPostBytes uses it.
     */
    private static HttpPost buildHttpPost(String url,
                                      Map<String, String> param,
                                      Map<String, String> header) throws URISyntaxException {
        String flag = "?";
        String urlParams = null;
        if(url.contains(flag)){
            urlParams = url.substring(url.lastIndexOf(flag) + 1);
            url = url.substring(0, url.lastIndexOf(flag));
        }

        URIBuilder builder = new URIBuilder(url);
        if(param!=null) {
            param.forEach(builder::addParameter);
        }
        if(MyUtil.isNotEmpty(urlParams)){
            String flag1 = "&";
            Arrays.stream(urlParams.split(flag1))
                    .filter(MyUtil::isNotEmpty)
                    .map(HttpClientUtil::toMap)
                    .filter(Objects::nonNull)
                    .forEach(map -> map.forEach(builder::addParameter));
        }

        URI uri = builder.build();
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setConfig(config());
        if(header!=null) {
            header.forEach(httpPost::setHeader);
        }
        httpPost.setHeader("Accept-Language","zh-cn,zh;q=0.5");
        return httpPost;
    }

    private static HttpPost buildHttpPost(String url,
                                          List<NameValuePair> formparams,
                                          Map<String, String> header) throws URISyntaxException {

        // URIBuilder parses any query already in the url, and addParameters appends the encoded
        // pairs after it.
        URIBuilder builder = new URIBuilder(url);
        if(formparams!=null) {
            builder.addParameters(formparams);
        }
        URI uri = builder.build();
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setConfig(config());
        if(header!=null) {
            header.forEach(httpPost::setHeader);
        }
        httpPost.setHeader("Accept-Language","zh-cn,zh;q=0.5");
        return httpPost;
    }

    /**
     * Splits at the last "=", so "a=b=c" gives name "a=b" and value "c", and "a=" gives an empty
     * value. Text without "=" gives null, which the callers filter out. Name and value are
     * decoded, since the url's query is already encoded and URIBuilder encodes them again.
     */
    private static Map<String,String> toMap(String s) {
        String flag = "=";
        if(!s.contains(flag)){
            return null;
        }
        String name = s.substring(0, s.lastIndexOf(flag));
        String value = s.substring(s.lastIndexOf(flag) + 1);
        Map<String,String> map = new HashMap<>(1);
        // URLDecoder turns "+" into a space, so a literal "+" in the url's query arrives as a
        // space once URIBuilder encodes it again.
        map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        return map;
    }

    /**
     * ref is an out-parameter: when a 200 response has an "id" header, that header's value is
     * stored into ref for the caller to read. If the caller passes null, a local ObjectReference
     * is created and the id is discarded. A 404 is logged at debug, other statuses and exceptions
     * at error, and all of them give null.
     */
    public static byte[] doPostBytes(String url,
                                     Map<String, String> param,
                                     Map<String, String> header,
                                     ObjectReference ref){
        CloseableHttpResponse response = null;
        try {
            if(ref==null){
                ref = new ObjectReference();
            }

            HttpPost httpPost = buildHttpPost(url,param,header);
            response = CLIENT.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode==OK_CODE){
                // 响应带有 id 头时，将其值写入 ref
                if(response.containsHeader("id")){
                    // containsHeader was checked just above, so getHeaders is non-empty and get()
                    // on findAny has an element.
                    ref.setObj(Arrays.stream(response.getHeaders("id"))
                            .findAny().get().getValue());
                }
                HttpEntity entity = response.getEntity();
                return EntityUtils.toByteArray(entity);
            }else if(statusCode==NOTEXIST_CODE){
                logger.debug("请求 url"+url+"==>"+statusCode);
                return null;
            }else{
                logger.error("请求 url"+url+"==>"+statusCode);
                return null;
            }
        } catch (Exception ex) {
            logger.error("请求 url"+url+"==>"+ex.getMessage());
            return null;
        } finally {
            MyUtil.close(response);
        }
    }



    /**
     * Returns the raw body for 200. A 404 and a 204 are both logged at debug with the reason
     * phrase, and other statuses at error. Every non-200 outcome returns null, so the return value
     * does not tell them apart.
     */
    public static byte[] doGetBytes(String url,
                                    Map<String, String> param,
                                    Map<String, String> header,
                                    boolean debug){
        CloseableHttpResponse response = null;
        try {
            HttpGet httpGet = buildHttpGet(url,param,header,debug);
            response = CLIENT.execute(httpGet);
            logger.debug("请求 url"+url);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if(statusCode==OK_CODE){
                HttpEntity entity = response.getEntity();
                return EntityUtils.toByteArray(entity);
            }else if(statusCode==NOTEXIST_CODE){
                String reason = statusLine.getReasonPhrase();
                logger.debug("请求 url"+url+"==>"+statusCode+" "+reason);
                return null;
            }else if(statusCode==NODATA_CODE){
                String reason = statusLine.getReasonPhrase();
                logger.debug("请求 url"+url+"==>"+statusCode+" "+reason);
                return null;
            }else{
                String reason = statusLine.getReasonPhrase();
                logger.error("请求 url"+url+"==>"+statusCode+" "+reason);
                return null;
            }
        } catch (Exception ex) {
            logger.error("请求 url"+url+"==>"+ex.getMessage());
            return null;
        } finally {
            MyUtil.close(response);
        }
    }


    /**
     * When the request fails, the log line appends each param as "&k=v" without encoding: url /p
     * with {a:"1"} logs "/p&a=1==>500". That text is only for the log; the request itself is built
     * by buildHttpGet.
     */
    public static byte[] doGetBytes(String title,
                                    String url,
                                    Map<String, String> param,
                                    Map<String, String> header){
        CloseableHttpResponse response = null;
        try {
            HttpGet httpGet = buildHttpGet(url,param,header,false);

            response = CLIENT.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();

            if(statusCode==OK_CODE){
                HttpEntity entity = response.getEntity();
                return EntityUtils.toByteArray(entity);
            }else{
                String params = "";
                if(param!=null){
                    for(Map.Entry<String,String> p:param.entrySet()){
                        params+=("&"+p.getKey()+"="+p.getValue());
                    }
                }
                logger.error("请求 url"+url+params+"==>"+statusCode);
                return null;
            }
        } catch (Exception ex) {
            String params = "";
            if(param!=null){
                for(Map.Entry<String,String> p:param.entrySet()){
                    params+=("&"+p.getKey()+"="+p.getValue());
                }
            }
            logger.error("请求 url"+url+params+"==>"+ex.getMessage());
            return null;
        } finally {
            MyUtil.close(response);
        }
    }

    /**
     * Builds the same request as the bytes variants but returns text. Failures are printed to
     * standard output instead of going to the logger.
     */
    public static String doGetBase(String url,
                                   Map<String, String> param,
                                   Map<String, String> header){
        CloseableHttpResponse response = null;
        try {
            HttpGet httpGet = buildHttpGet(url,param,header,false);
            response = CLIENT.execute(httpGet);
            int statusCode = response.getStatusLine().getStatusCode();

            if(statusCode==OK_CODE){
                HttpEntity entity = response.getEntity();
                // With no charset argument, EntityUtils uses the charset in the entity's
                // Content-Type, or ISO-8859-1 when there is none.
                return EntityUtils.toString(entity);
            }else{
                System.out.println("请求 url"+url+"==>"+statusCode);
                return null;
            }
        } catch (Exception ex) {
            System.out.println("请求 url"+url+"==>"+ex.getMessage());
            return null;
        } finally {
            MyUtil.close(response);
        }
    }


}
