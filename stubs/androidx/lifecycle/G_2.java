// Stand-in for androidx.lifecycle.ViewModel (G_2): an empty base.
package androidx.lifecycle;

public class G_2 {
}
