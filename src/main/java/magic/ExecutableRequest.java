/*
 * Minimal request contract used by the loaders: run it, set the entity callback, report the
 * charset.
 */
package magic;

public interface ExecutableRequest {
    void execute() throws HttpException;

    void setCallback(EntityCallback callback);

    String getCharset();
}
