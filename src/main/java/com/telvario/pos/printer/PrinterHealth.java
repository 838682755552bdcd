package com.telvario.pos.printer;

/**
 * Status commands for printer health polling (DLE EOT for ESC/POS, ESC ! ?
 * for TSPL), parsing of the replies, and the status vocabulary. Pure code,
 * no Android dependencies.
 */
final class PrinterHealth {

    static final String COVER_OPEN = "cover_open";
    static final String ERROR = "error";
    static final String OFFLINE = "offline";
    static final String OK = "ok";
    static final String PAPER_LOW = "paper_low";
    static final String PAPER_OUT = "paper_out";
    static final String UNKNOWN = "unknown";

    /** TSPL ESC ! ? status poll: the reply is one status byte. */
    static final byte[] TSPL_STATUS = {0x1B, 0x21, 0x3F};

    /** Numeric severity; unknown ranks 0. */
    private static int rank(String s) {
        // Unknown ranks below ok, so worst() prefers any known status over unknown.
        if (COVER_OPEN.equals(s)) return 5;
        if (PAPER_OUT.equals(s)) return 4;
        if (ERROR.equals(s)) return 3;
        if (PAPER_LOW.equals(s)) return 2;
        if (OK.equals(s)) return 1;
        return 0;
    }

    /** Most severe of two statuses (first wins ties). */
    public static String worst(String a, String b) {
        // On a tie a is returned; two unranked strings give a.
        return rank(a) >= rank(b) ? a : b;
    }

    /** DLE EOT transmit-status command for {@code n}. */
    public static byte[] dleEot(int n) {
        // 16 is DLE and 4 is EOT.
        return new byte[]{16, 4, (byte) n};
    }

    /** A DLE EOT reply byte has bits 1 and 4 set and bits 0 and 7 clear. */
    public static boolean isEscPosAnswer(int byte1) {
        // Mask 0x93 keeps bits 0, 1, 4 and 7; 0x12 requires bits 1 and 4 set and the others clear.
        // -1 for no byte is rejected.
        return byte1 >= 0 && (byte1 & 0x93) == 0x12;
    }

    /** Status from DLE EOT reply byte for {@code n}; "unknown" when invalid. */
    public static String parseEscPosStatus(int n, int status) {
        if (!isEscPosAnswer(status)) return UNKNOWN;
        switch (n) {
            case 1: return (status & 0x08) != 0 ? ERROR : OK;                 // b3 printer offline
            case 2: // b2 cover open, b5 paper end, b6 error
                if ((status & 0x04) != 0) return COVER_OPEN;
                if ((status & 0x20) != 0) return PAPER_OUT;
                if ((status & 0x40) != 0) return ERROR;
                return OK;
            case 3: // any error bit
                // 0x6C covers bits 2, 3, 5 and 6.
                return (status & 0x6C) != 0 ? ERROR : OK;
            case 4: // b2/b3 roll near end, b5/b6 roll end
                if ((status & 0x60) != 0) return PAPER_OUT;
                if ((status & 0x0C) != 0) return PAPER_LOW;
                return OK;
        }
        return UNKNOWN;
    }

    /**
     * Combine DLE EOT n=1/2/4 reply bytes into one status; a negative argument
     * means that probe got no answer.
     */
    public static String combineEscPos(int n1, int n2, int n4) {
        String s1 = n1 < 0 ? UNKNOWN : parseEscPosStatus(1, n1);
        String s2 = n2 < 0 ? UNKNOWN : parseEscPosStatus(2, n2);
        String s4 = n4 < 0 ? UNKNOWN : parseEscPosStatus(4, n4);
        // With a valid n=2 answer, n=1 only tells whether it answered at all.
        String base = !UNKNOWN.equals(s2) ? (!UNKNOWN.equals(s1) ? OK : UNKNOWN) : s1;
        return worst(worst(base, s2), s4);
    }

    /** TSPL reply parsing: one status byte per ESC ! ? poll. */
    public static String parseTsplStatus(int byte0) {
        // -1 from a read with no byte gives unknown.
        if (byte0 < 0 || byte0 > 255) return UNKNOWN;
        // Test order sets precedence: cover open, then paper out, then the error bits; bits 5 and
        // 6 alone give ok.
        if ((byte0 & 0x01) != 0) return COVER_OPEN;
        if ((byte0 & 0x04) != 0) return PAPER_OUT;
        if ((byte0 & 0x02) != 0) return ERROR;
        if ((byte0 & 0x08) != 0) return ERROR;
        if ((byte0 & 0x10) != 0) return ERROR;
        if ((byte0 & 0x80) != 0) return ERROR;
        return OK;
    }

    private PrinterHealth() { }
}
