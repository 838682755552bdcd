/*
 * Passes every chain given to a straight to DownloadService.interceptRequest and returns that
 * result unchanged.
 */
package ee.talteza.capacitor_updater;

import j3.c0_2;
import j3.t_2;

public final class DownloadServiceFactory implements t_2 {
    @Override
    public final c0_2 a(o3.g_2 chain) {
        return DownloadService.interceptRequest(chain);
    }
}
