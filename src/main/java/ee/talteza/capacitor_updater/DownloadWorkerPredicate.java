/*
 * A Predicate over work entries that hands each test to one of two DownloadWorkerManager checks,
 * picked by the mode.
 */
package ee.talteza.capacitor_updater;

import java.util.function.Predicate;

public final class DownloadWorkerPredicate implements Predicate {
    public final int mode;

    public DownloadWorkerPredicate(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean test(Object obj) {
        // The cast throws ClassCastException if the tested element is not an i1.f0_2.
        i1.f0_2 work = (i1.f0_2) obj;
        switch (this.mode) {
            case 0:
                return DownloadWorkerManager.testFirstCondition(work);
            default:
                return DownloadWorkerManager.testSecondCondition(work);
        }
    }
}
