/*
 * Stands in for the maker's in-house HTTP client library (android.rpl.webservice, not available here):
 * the error its WebServiceClient raises. Unchecked, so callers that catch it around code that never
 * throws it still compile.
 */
package android.rpl.webservice;

public class WebServiceException extends RuntimeException
{
    /** The underlying failure (e.g. a SocketTimeoutException), or null. */
    public Throwable cause;

    public WebServiceException(String message)
    {
        super(message);
    }

    public WebServiceException(String message, Throwable cause)
    {
        super(message, cause);
        this.cause = cause;
    }
}
