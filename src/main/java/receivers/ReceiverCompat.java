package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Receiver registration with the export flag API 33+ asks for.
 */
public final class ReceiverCompat {
    private ReceiverCompat() {}

    /** Registers a receiver that only this app's own broadcasts reach. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
