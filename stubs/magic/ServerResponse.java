/*
 * Stand-in for the weather SDK's transport result: the HTTP status (-1 when the server could not
 * be reached).
 */
package magic;

public class ServerResponse {
    public final int statusCode;

    public ServerResponse(int statusCode) {
        this.statusCode = statusCode;
    }
}
