// Stand-in for the third-party live-update plugin (not served): called members only; no job reaches it.
package ee.talteza.capacitor_updater;

public class BundleInfo {
}
