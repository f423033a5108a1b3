/*
 * Exception that carries a numeric error code. BaseHttpRequest sets it to the HTTP status for
 * non-200 replies, or to 20101 to 20107 for client-side failures.
 */
package magic;

public class HttpException extends Exception {
    private final int errorCode;

    public HttpException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;

    }

    public HttpException(int errorCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
