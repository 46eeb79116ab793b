package modelfactory;

/**
 * View-model factory role (androidx.lifecycle ViewModelProvider.Factory) of CallbackAdapter kind 16.
 */
public interface ModelFactory {
}
