package com.telvario.pos.printer;

import java.io.IOException;

/**
 * Byte pipe to a printer, agnostic of the transport.
 */
public interface PrinterConnection {
    /** Open the link. Throws IOException if it cannot. */
    void connect() throws IOException;

    /** Write raw bytes to the printer. */
    void write(byte[] data) throws IOException;

    /** True once the link is open and usable. */
    boolean isConnected();

    /** Close the link. */
    void close();

    /** Short transport label. */
    String transport();

    // --- Optional read capability (default: none) ---

    /** Whether this transport can read the printer's status bytes. */
    default boolean canRead() { return false; }

    /** Start reading from the printer. Throws IOException if it cannot. */
    default void beginRead() throws IOException { }

    /** Read one byte from the printer within timeoutMs; -1 when none was read. */
    default int readByte(long timeoutMs) throws IOException { return -1; }
}
