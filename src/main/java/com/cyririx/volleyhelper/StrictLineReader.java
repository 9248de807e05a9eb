package com.cyririx.volleyhelper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

    /**
     * Implements buffering for an {@link InputStream}. Does not support
     * mark/reset. Read operations on a {@code StrictLineReader}
     * have <i>exclusive</i> access to the underlying {@code InputStream}.
     *
     * <p>This class is intended for reading input that strictly consists of lines,
     * such as line-based cache entries or HTTP headers.
     */
    class StrictLineReader implements Closeable {
        /*
         * Buffered data is stored in {@code buffer}. As long as no exception
         * occurs, 0 <= pos <= count and the data in the range [pos, count) is
         * buffered for reading.
         * At end of input, if there is an unterminated line, we set count == -1,
         * otherwise count == pos. If the underlying
         * {@code InputStream} throws an {@code IOException}, count may remain
         * as either pos or -1.
         */
        private final InputStream source;
        private final Charset charset;
        private byte[] buffer;
        private int pos;
        private int count;

        /**
         * Constructs a new {@code StrictLineReader} with the specified capacity
         * and charset.
         *
         * @param in       the {@code InputStream} to read data from.
         * @param capacity the capacity of the buffer.
         * @param charset  the charset used to decode data. Only {@link Util#CHARSET}
         *                 is supported.
         * @throws NullPointerException     if {@code in} or {@code charset} is null.
         * @throws IllegalArgumentException if {@code capacity} is negative
         *                                  or the specified charset is not supported.
         */
        public StrictLineReader(InputStream in, int capacity, Charset charset) {
            if (in == null || charset == null) {
                throw new NullPointerException();
            }
            if (capacity < 0) {
                throw new IllegalArgumentException("capacity <= 0");
            }
            if (!charset.equals(Util.CHARSET)) {
                throw new IllegalArgumentException("Unsupported encoding");
            }

            this.source = in;
            this.charset = charset;
            this.buffer = new byte[capacity];
        }

        /**
         * Constructs a new {@code StrictLineReader} with the specified charset and the
         * default capacity.
         *
         * @param in      the {@code InputStream} to read data from.
         * @param charset the charset used to decode data. Only {@link Util#CHARSET}
         *                is supported.
         * @throws NullPointerException if {@code in} or {@code charset} is null.
         */
        public StrictLineReader(InputStream in, Charset charset) {
            // The default buffer is 8192 bytes. A line longer than the buffer is gathered across
            // refills.
            this(in, 8192, charset);
        }

        /**
         * Closes the reader by closing the underlying {@code InputStream} and
         * marking this reader as closed.
         *
         * @throws IOException for errors when closing the underlying {@code InputStream}.
         */
        @Override
        public void close() throws IOException {
            // Locking on source keeps close and readLine from interleaving. A null buffer marks
            // the reader closed, so a second close does nothing.
            synchronized (source) {
                if (buffer != null) {
                    buffer = null;
                    source.close();
                }
            }
        }

        /**
         * Reads the next line. A line ends with {@code "\n"} or {@code "\r\n"},
         * this end of line marker is not included in the result.
         *
         * @return the next line from the input.
         * @throws IOException for underlying {@code InputStream} errors.
         * @throws EOFException for the end of source stream.
         */
        public String readLine() throws IOException {
            synchronized (source) {
                if (buffer == null) {
                    throw new IOException("LineReader is closed");
                }

                // Read more data if we are at the end of the buffered data.
                if (pos >= count) {
                    // Here pos == count. If fillBuffer throws EOFException, count stays equal to
                    // pos and isEof() reports a clean end.
                    fillBuffer();
                }
                // Try to find LF in the buffered data and return the line if successful.
                for (int i = pos; i != count; ++i) {
                    if (buffer[i] == (byte) '\n') {
                        // A CR is dropped only when it sits just before the LF in this buffer. For
                        // example, bytes "ab\r\n" give "ab".
                        int lineEnd = (i != pos && buffer[i - 1] == (byte) '\r')
                                ? i - 1
                                : i;
                        String res = new String(buffer, pos, lineEnd - pos, charset.name());
                        // pos moves past the LF, so the next call starts at the next line.
                        pos = i + 1;
                        return res;
                    }
                }

                // Let's anticipate up to 80 characters on top of those already read.
                ByteArrayOutputStream out =
                        new ByteArrayOutputStream(count - pos + 80) {
                            @Override
                            public String toString() {
                                // Inside this override, count and buf belong to the
                                // ByteArrayOutputStream. This strips a CR that arrived at the end
                                // of one fill when its LF came in the next.
                                int length = (count > 0 && buf[count - 1] == '\r') ? count - 1 : count;
                                try {
                                    return new String(buf, 0, length, charset.name());
                                } catch (UnsupportedEncodingException e) {
                                    throw new AssertionError(e); // Since we control the charset this will never happen.
                                }
                            }
                        };

                while (true) {
                    // The partial line is copied out before fillBuffer overwrites buffer.
                    out.write(buffer, pos, count - pos);
                    // Mark unterminated line in case fillBuffer throws EOFException or IOException.
                    count = -1;
                    fillBuffer();

                    for (int i = pos; i != count; ++i) {
                        if (buffer[i] == (byte) '\n') {
                            // When the LF is the first byte of the new fill, nothing more is
                            // copied. Any CR before it is already in out and is removed by
                            // toString.
                            if (i != pos) {
                                out.write(buffer, pos, i - pos);
                            }
                            pos = i + 1;
                            // If input ends before an LF, fillBuffer throws, the partial line is
                            // lost, and isEof() is true.
                            return out.toString();
                        }
                    }
                }
            }
        }

        /**
         * Returns whether the input ended inside an unterminated line.
         */
        public boolean isEof() {
            return count == -1;
        }

        /**
         * Reads new input data into the buffer. Call only with pos == count or count == -1,
         * depending on the desired outcome if the function throws.
         */
        private void fillBuffer() throws IOException {
            // At end of stream, pos and count are left as they are. The value the caller set
            // beforehand decides what isEof() reports.
            int result = source.read(buffer, 0, buffer.length);
            if (result == -1) {
                throw new EOFException();
            }
            pos = 0;
            count = result;
        }
    }
