/*
 * Records the view-model class that an initializer builds.
 */
package modelinit;

/**
 * A view-model initializer (androidx.lifecycle ViewModelInitializer): the class it builds.
 */
public class ModelInitializer {
    public Class modelClass;
}
