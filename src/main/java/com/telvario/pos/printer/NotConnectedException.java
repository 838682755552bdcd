package com.telvario.pos.printer;

import java.io.IOException;

/**
 * Thrown when the printer is not connected. Extends {@link IOException} so
 * ordinary I/O error handling still applies, while callers can tell this case
 * apart.
 */
final class NotConnectedException extends IOException {
    /**
     * Carries only a message; no cause is attached.
     */
    public NotConnectedException(String message) { super(message); }
}
