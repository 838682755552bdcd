// Stand-in for androidx.lifecycle's Observer, which is served only inside an AAR.
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T value);
}
