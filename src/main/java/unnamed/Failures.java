package unnamed;

import java.io.IOException;

public final class Failures {
  public static void fail(String message) {
    throw new IllegalStateException(message);
  }

  public static void abort(String message) throws IOException {
    throw new IOException(message);
  }
}
