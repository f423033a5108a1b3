/*
 * Callback that receives the response entity while the connection is still open.
 */
package magic;

import java.io.IOException;

import org.apache.http.HttpEntity;

public interface EntityCallback {
    void onEntity(HttpEntity entity) throws IOException;
}
