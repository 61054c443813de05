/*
 * Declares the base byte-sink contract: write a byte count taken from an okio Buffer, flush,
 * close, and expose a Timeout.
 */
package com.galvolix.okio;

import okio.Buffer;
import okio.Timeout;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface Sink extends Closeable, Flushable {

  @Override void close() throws IOException;

  @Override void flush() throws IOException;

  Timeout timeout();

  void write(Buffer source, long byteCount) throws IOException;
}
