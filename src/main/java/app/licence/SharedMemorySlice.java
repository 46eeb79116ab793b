/*
 * A MemoryBlock of one of two kinds. Kind 1 wraps a handle from a MemoryOwner and uses the base
 * class's bounds checks. Kind 0 is a view into another MemoryBlock whose peer is the source's peer
 * plus the offset.
 */
package app.licence;

public final class SharedMemorySlice extends MemoryBlock {
  public final Object source;
  public final int kind;

  public SharedMemorySlice(MemoryOwner source, long handle) {
    super(handle);
    kind = 1;
    this.source = source;
  }

  public SharedMemorySlice(final MemoryBlock source, long offset, long size) {
    super();
    kind = 0;
    this.source = source;
    this.size = size;
    peer = source.peer + offset;
  }

  @Override
  public void boundsCheck(long offset, long size) {
    switch (kind) {
      case 0:
        ((MemoryBlock) source).boundsCheck(
            (peer - ((MemoryBlock) source).peer)
                + offset,
            size);
        return;
      default:
        super.boundsCheck(offset, size);
        return;
    }
  }

  @Override
  public final String toString() {
    switch (kind) {
      case 0:
        return super.toString()
            + " (shared from "
            + ((MemoryBlock) source).toString()
            + ")";
      default:
        return ((MemoryOwner) source).toString();
    }
  }
}
