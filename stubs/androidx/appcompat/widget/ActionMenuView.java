// Stand-in for androidx.appcompat.widget.ActionMenuView: only the presenter field (b0) that the app reads.
package androidx.appcompat.widget;

import menuwidget.MenuPresenter;

public class ActionMenuView {
    public MenuPresenter b0;
}
