// Stand-in for androidx.activity's invalidate-menu runnable (c): only its type is named.
package androidx.activity;

public final class c {
}
