// Stand-in for androidx.lifecycle.LiveData: the post-value lock (a), pending value (f), NOT_SET marker (k) and setValue (i), which has no observers to tell.
package androidx.lifecycle;

public class LiveData {
    public static final Object k = new Object();
    public final Object a = new Object();
    public volatile Object f = k;

    /**
     * Stores nothing, unlike LiveData.setValue.
     */
    public void i(Object value) {
    }
}
