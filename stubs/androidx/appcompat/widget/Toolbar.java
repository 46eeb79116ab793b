// Stand-in for androidx.appcompat.widget.Toolbar: only the menu view field (G) that the app reads.
package androidx.appcompat.widget;

public class Toolbar {
    public ActionMenuView G;
}
