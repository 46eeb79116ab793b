package app.licence;

/**
 * Native string fragment (JNA NativeString) that owns a SharedMemorySlice.
 */
public class MemoryOwner {
}
