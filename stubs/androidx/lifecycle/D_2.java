// Stand-in for the androidx.lifecycle initializer lambda (D_2.G) whose b() builds the view model from creation data.
package androidx.lifecycle;

public final class D_2 {
    public static final D_2 G = new D_2();

    public Object b(Object creationData) {
        return new G_2();
    }
}
