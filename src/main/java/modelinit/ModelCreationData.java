package modelinit;

/**
 * Extras handed to a view-model initializer (androidx.lifecycle CreationExtras).
 */
public class ModelCreationData {
}
