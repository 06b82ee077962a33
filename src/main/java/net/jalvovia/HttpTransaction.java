/*
 * Records one HTTP request as a breadcrumb of metric type HttpError, holding its URL, method,
 * status, headers, request and response bodies, timing, retry count and transport. The creation
 * timestamp is set by the no-argument constructor, which the endpoint constructor chains to. Most
 * members are plain getters and setters. The response body is kept only when its capture feature
 * is enabled.
 */
package net.jalvovia;

import rules.MetricType;

import settings.Feature;

import java.util.Map;

import transport.Transport;

public class HttpTransaction extends breadcrumbs.Breadcrumb {
    private String url = null;
    private int statusCode = 0;
    private int retryCount = 0;
    private String responseBody = null;
    private String errorMessage = null;
    private Map<String, String> headers = null;
    private String method = null;
    /**
     * The default user agent comes from settings at construction, and setUserAgent can replace it.
     */
    private String userAgent = settings.Defaults.userAgent();
    /**
     * Duration is stored on its own and is never derived from startTime and endTime in this class.
     */
    private double duration = 0;
    private long startTime = 0;
    private long endTime = 0;
    private String requestBody = null;
    private Transport transport = null;

    public HttpTransaction() {
        // Every transaction is created with the HttpError metric type, whatever its status code.
        super(MetricType.HttpError);

        // Set the creation time of the crumb
        setTimestamp(System.currentTimeMillis());
    }

    /**
     * Stores the response body only when response body capture is enabled; an empty body is stored as null.
     */
    public void setResponseBody(String responseBody) {
        // With capture disabled the call changes nothing, so the field keeps its earlier value,
        // which is null unless it was set while the feature was on.
        if (Feature.isEnabled(Feature.HttpResponseBodyCapture)) {
            // Null and empty bodies are both stored as null, so getResponseBody never returns an
            // empty string.
            if (responseBody == null || responseBody.isEmpty()) {
                this.responseBody = null;
            } else {
                this.responseBody = responseBody;
            }
        }
    }

    public HttpTransaction(String endPoint, int statusCode) {
        // Chaining to this() sets the creation timestamp before the URL, name and status are set.
        this();
        this.setUrl(endPoint);
        // The endpoint serves as both the request URL and the breadcrumb name.
        this.setName(endPoint);
        this.setStatusCode(statusCode);
    }

    public double getDuration() {
        return duration;
    }

    public String getUrl() {
        return url;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setRequestBody(String body) {
        this.requestBody = body;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setRetryCount( int retryCount ) {
        this.retryCount = retryCount;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setHeaders( Map<String, String> headers ) {
        this.headers = headers;
    }

    public void setErrorMessage(String error) {
        this.errorMessage = error;
    }

    /**
     * The status stays 0 until it is set, either through this setter or through the endpoint
     * constructor.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setDuration( double duration ){
        this.duration = duration;
    }

    public void setTransport( Transport transport ){
        this.transport = transport;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserAgent( String userAgent){
        this.userAgent = userAgent;
    }

    public String getRequestBody(){
        return this.requestBody;
    }

    public long getEndTime(){
        return this.endTime;
    }

    public long getStartTime(){
        return this.startTime;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public String getMethod(){
        return this.method;
    }

    public Map<String, String> getHeaders() {
        return this.headers;
    }

    public String getResponseBody() {
        return this.responseBody;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public int getStatusCode(){
        return this.statusCode;
    }
}
