/*
 * Declares a byte source that reads up to a byte count into an okio Buffer, with a Timeout and
 * close.
 */
package com.galvolix.okio;

import okio.Buffer;
import okio.Timeout;
import java.io.Closeable;
import java.io.IOException;

public interface Source extends Closeable {

  long read(Buffer sink, long byteCount) throws IOException;


  Timeout timeout();

  @Override void close() throws IOException;
}
