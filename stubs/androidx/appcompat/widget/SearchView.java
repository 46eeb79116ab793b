// Stand-in for androidx.appcompat.widget.SearchView: a view with the query-focus listener field (t0) that the app reads.
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;

public class SearchView extends View {
    public View.OnFocusChangeListener t0;

    public SearchView(Context context) {
        super(context);
    }
}
