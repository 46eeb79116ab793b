/*
 * Runnable that frees a native handle and zeroes it, all under the instance lock. Mode 0 also
 * removes the handle from MemoryBlock.allocatedMemory, even when the handle is 0 or freeing
 * throws. Other modes only free a non-zero handle.
 */
package app.licence;

import com.sun.jna.Native;

public final class NativeReleaser implements Runnable {
  public long handle;
  public final int mode;

  public NativeReleaser(int mode) {
    this.mode = mode;
  }


  @Override
  public final void run() {
    synchronized (this) {
      switch (mode) {
        case 0:
          try {
            if (handle != 0) {
              Native.free(handle);
            }
          } finally {
            MemoryBlock.allocatedMemory.remove(handle);
            handle = 0;
          }
          break;
        default:
          if (handle != 0) {
            try {
              Native.free(handle);
            } finally {
              handle = 0;
            }
          }
          break;
      }
    }
  }
}
