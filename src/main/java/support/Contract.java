package support;

/** A role of TypedHolder with no members of its own. */
public interface Contract {
}
