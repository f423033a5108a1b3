/*
 * Reads a request's response entity fully into a byte array. load asks the subclass for a request,
 * gives it an EntityReader callback and executes it. It then returns whatever the callback stored
 * in the shared bytes field.
 */
package magic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public abstract class ByteLoader {
    /**
     * Kept between load calls, so if a later read fails, load can return the previous body.
     */
    private byte[] bytes = null;
    private ExecutableRequest request;

    private class EntityReader implements EntityCallback {
        @Override
        public void onEntity(HttpEntity entity) throws IOException {
            InputStream in = entity.getContent();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n = 0;
            try {
                // Reads in 1024-byte chunks until end of stream.
                while ((n = in.read(b)) != -1) {
                    output.write(b, 0, n);
                }
                bytes = output.toByteArray();
            } catch (OutOfMemoryError e) {
            } finally {
                in.close();
            }
        }
    }

    public abstract ExecutableRequest createRequest();

    public byte[] load() throws HttpException {
        // Called once per load; the same method is called again by StringLoader to get the
        // charset.
        this.request = this.createRequest();
        this.request.setCallback(new EntityReader());
        this.request.execute();
        return this.bytes;
    }

}
