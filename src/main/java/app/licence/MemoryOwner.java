package app.licence;

/**
 * Native string (JNA NativeString) that owns a SharedMemorySlice.
 */
public class MemoryOwner {
}
