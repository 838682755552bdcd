package com.telvario.pos.printer;

/**
 * Clock backed by StatusQuery's default time source.
 */
public final class StatusClock implements StatusQuery.Clock
{
    @Override
    public final long now()
    {
        // Holds no state, so one instance can serve every caller.
        return StatusQuery.defaultNow();
    }
}
