package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Streams {
  public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
    byte[] buffer = new byte[bufferSize];
    long total = 0;
    for (int n; (n = in.read(buffer)) >= 0; total += n) out.write(buffer, 0, n);
    return total;
  }
}
