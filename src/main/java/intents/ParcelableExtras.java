package intents;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Typed reads of Parcelable intent extras (API 33+).
 */
public final class ParcelableExtras {
    private ParcelableExtras() {}

    /** The USB device a UsbManager broadcast carries, or null. */
    public static UsbDevice deviceExtra(Intent intent) {
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
    }
}
