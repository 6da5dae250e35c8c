/*
 * Serializes objects without writing a stream header, calling reset() instead, so objects can be
 * appended after an existing stream's header and read back in one pass.
 */
package com.welberex.statistics;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class AppendingObjectOutputStream extends ObjectOutputStream {
    public AppendingObjectOutputStream(OutputStream out) throws IOException {   
        super(out);
    }

    @Override
    protected void writeStreamHeader() throws IOException {
        reset();
    }
}
