/*
 * Declares a byte sink that is also a java.nio WritableByteChannel and exposes an okio Buffer and
 * an OutputStream view. Every write method returns BufferedSink, so calls can be chained, e.g.
 * sink.writeInt(1).writeUtf8("x").
 */
package com.galvolix.okio;

import okio.Buffer;
import okio.ByteString;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

/**
 * Extends both this package's Sink and WritableByteChannel, so an implementation must supply
 * write(Buffer, long) from Sink and write(ByteBuffer) from the channel, and one close that serves
 * both.
 */
public interface BufferedSink extends Sink, WritableByteChannel {
  Buffer buffer();

  BufferedSink emit() throws IOException;

  BufferedSink emitCompleteSegments() throws IOException;

  @Override void flush() throws IOException;

  OutputStream outputStream();

  BufferedSink write(ByteString byteString) throws IOException;

  BufferedSink write(Source source, long byteCount) throws IOException;

  BufferedSink write(byte[] source) throws IOException;

  BufferedSink write(byte[] source, int offset, int byteCount) throws IOException;

  /**
   * Unlike the write overloads, this returns a long count rather than the sink, so it ends a call
   * chain.
   */
  long writeAll(Source source) throws IOException;

  BufferedSink writeByte(int b) throws IOException;

  BufferedSink writeDecimalLong(long v) throws IOException;

  BufferedSink writeHexadecimalUnsignedLong(long v) throws IOException;

  BufferedSink writeInt(int i) throws IOException;

  BufferedSink writeIntLe(int i) throws IOException;

  BufferedSink writeLong(long v) throws IOException;

  BufferedSink writeLongLe(long v) throws IOException;

  BufferedSink writeShort(int s) throws IOException;

  BufferedSink writeShortLe(int s) throws IOException;

  BufferedSink writeString(String string, int beginIndex, int endIndex, Charset charset) throws IOException;

  BufferedSink writeString(String string, Charset charset) throws IOException;

  BufferedSink writeUtf8(String string) throws IOException;

  BufferedSink writeUtf8(String string, int beginIndex, int endIndex) throws IOException;

  BufferedSink writeUtf8CodePoint(int codePoint) throws IOException;
}
