/*
 * Copies an input stream to an output stream through one buffer of the given size until end of
 * stream, leaving both streams open for the caller to close.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {
  public static void copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
    byte[] buffer = new byte[bufferSize];
    for (int n; (n = in.read(buffer)) >= 0; ) out.write(buffer, 0, n);
  }
}
