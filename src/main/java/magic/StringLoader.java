/*
 * Turns a ByteLoader result into text in the request's charset.
 */
package magic;

import java.io.UnsupportedEncodingException;

public abstract class StringLoader extends ByteLoader {
  public String loadString() throws UnsupportedEncodingException, HttpException {
    String s = null;
    byte[] bytes = super.load();
    if (bytes != null) {
      try {
        // Calls createRequest again just to read the charset; an unknown charset throws
        // UnsupportedEncodingException.
        s = new String(bytes, this.createRequest().getCharset());
      } catch (OutOfMemoryError e) {
        // Both an OutOfMemoryError and a null body give "", so callers cannot tell either apart
        // from an empty reply.
        s = "";
      }
    } else {
      s = "";
    }
    return s;
  }
}
