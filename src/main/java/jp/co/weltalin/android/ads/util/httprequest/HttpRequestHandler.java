package jp.co.weltalin.android.ads.util.httprequest;

/**
 * One HTTP exchange split into steps. HttpRequestRunner calls them in a fixed order, and toResult
 * only sees what the earlier steps stored.
 */
public interface HttpRequestHandler
{
    /**
     * 7, the length of "Bearer ", used when masking Authorization values in logs.
     */
    static final int BEARER_PREFIX_LENGTH = "Bearer ".length();

    /** Open request */
    public void open();

    /** Prepare URL */
    public String prepareUrl();

    /** Set headers */
    public void setHeaders();

    /** Set timeouts */
    public void setTimeouts();

    /** Execute request */
    public void perform();

    /** Get status code */
    public int getStatusCode();

    /** Get reason phrase */
    public String getReasonPhrase();

    /** Read headers */
    public void readHeaders();

    /** Read body */
    public String readBody();

    /** Close request */
    public void close();

    /** Create result */
    public HttpResult toResult();

}
