package com.telvario.pos.printer;

import java.io.IOException;

/**
 * One printer health query over a readable link: DLE EOT 1, 2 and 4 for ESC/POS,
 * ESC ! ? for TSPL. The whole query shares one reply budget.
 */
final class StatusQuery {
    /** Time source for the reply budget. */
    interface Clock { long now(); }

    /** How long the printer has to answer, over all probes of one query. */
    static final long REPLY_BUDGET_MS = 1500;

    private final PrinterConnection link;
    private final Clock clock;
    private long deadline;

    StatusQuery(PrinterConnection link, Clock clock) {
        this.link = link;
        this.clock = clock;
    }

    static long defaultNow() {
        return System.nanoTime() / 1_000_000;
    }

    /** Health for {@code language} ("tspl", else escpos). */
    String run(String language) throws IOException {
        link.beginRead();
        deadline = clock.now() + REPLY_BUDGET_MS;
        if ("tspl".equals(language)) return PrinterHealth.parseTsplStatus(probe(PrinterHealth.TSPL_STATUS));
        int n1 = probe(PrinterHealth.dleEot(1));
        int n2 = probe(PrinterHealth.dleEot(2));
        int n4 = probe(PrinterHealth.dleEot(4));
        return PrinterHealth.combineEscPos(n1, n2, n4);
    }

    /** Send one command and wait for its reply byte; -1 when none came in time. */
    private int probe(byte[] command) throws IOException {
        link.write(command);
        long left = deadline - clock.now();
        return left > 0 ? link.readByte(left) : -1;
    }
}
