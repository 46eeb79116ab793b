/*
 * Holds a native address and a byte size, plus one map from address to block shared by all
 * instances; boundsCheck tests offset ranges against the size.
 */
package app.licence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Native memory block (JNA Memory): address, size and the table of live allocations.
 */
public class MemoryBlock {
  public static final Map<Long, MemoryBlock> allocatedMemory = new ConcurrentHashMap<>();
  public long peer;
  public long size;

  public MemoryBlock() {}

  public MemoryBlock(long size) {
    this.size = size;
  }

  public void boundsCheck(long offset, long size) {
    // Rejects a negative offset or a range that ends past size. With size 16, offset 8 and length
    // 8 passes, while length 9 fails and reports 17.
    if (offset < 0 || offset + size > this.size) {
      throw new IndexOutOfBoundsException("Bounds exceeds available space : size=" + this.size + ", offset=" + (offset + size));
    }
  }
}
