/*
 * Wraps an input or an output stream in a stream the filter supplies.
 */
package com.beltavia.cache;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamFilter {
    public InputStream wrapInput(InputStream input);
    public OutputStream wrapOutput(OutputStream output);
}
