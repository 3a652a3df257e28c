/*
 * Parses BER-TLV style bytes into a tree in which every node views a slice of one shared byte
 * array. Constructed nodes recursively parse their slice into children while being built. The
 * public constructor makes a root with tag 0xffff, whose top byte has the constructed bit set, so
 * the whole buffer is parsed as a sequence of top-level TLVs. Malformed or overrunning data raises
 * TlvException.
 */
package rpl.torlezo.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TlvNode {
  // ============================================================================
  // Private Attributes
  // ============================================================================

  private byte[] data;
  /**
   * Start and size of this node's value within data, which every node shares.
   */
  private int offset;
  private int length;
  private int tag;
  private List<TlvNode> children;
  
  // ============================================================================
  // Exception
  // ============================================================================

  public class TlvException extends Exception {}
  
  // ============================================================================
  // Constructor
  // ============================================================================

  public TlvNode(byte[] tlv) throws TlvException {
    // A null array throws NullPointerException here, before the private constructor's check is
    // reached.
    this(tlv, 0, tlv.length, 0xffff);
  }

  private TlvNode(byte[] value, int off, int len, int t) throws TlvException {
    if (value == null)
      throw new IllegalArgumentException("value must not be null");

    data = value;
    offset = off;
    length = len;
    tag = t;
    children = new LinkedList<TlvNode>();

    // Primitive nodes keep their bytes unparsed and have no children.
    if (isConstructed())
      parse();
  }

  // ============================================================================
  // Private Internal Methods
  // ============================================================================

  private int readByte(int off) throws TlvException {
    // Restricts reads to this node's slice, so a child's declared length cannot make parsing run
    // past its parent.
    if (off < offset || off >= (offset + length))
      throw new TlvException();

    return data[off] & 0xff;
  }

  // ============================================================================
  // Static Methods
  // ============================================================================

  public static TlvNode findByTag(List<TlvNode> nodes, byte tag) {
    Iterator<TlvNode> iterator = nodes.iterator();

    while (iterator.hasNext()) {
      TlvNode node = iterator.next();
      // Only the low byte of each tag is compared, so the two-byte tag 0x9f02 matches the byte
      // 0x02.
      if ((byte) node.getTag() == tag)
        return node;
    }

    return null;
  }

  // Reduce t to its most significant byte.
  private static int reduceToByte(int t) {
    // For example, 0x9f02 shifts once to 0x9f, and values up to 0xff come back unchanged.
    for (; t > 0xff; t >>= 8);
    return t;
  }

  // Low five bits all set means the tag continues in further bytes
  private static boolean isMultiByteTag(int t) {
    return (t & 0x1f) == 0x1f;
  }

  // The high bit set denotes long form
  private static boolean isLongForm(int x) {
    return (x & 0x80) != 0;
  }

  // ============================================================================
  // Private Methods
  // ============================================================================

  // Parse TLV data recursively
  private void parse() throws TlvException {
    int off = offset;
    int end = (offset +length);

    while (off < end) {
      // read tag
      int t = readByte(off++);

      // Bytes 0x00 and 0xff between TLVs are skipped as padding.
      if (t == 0x00) {
        continue;
      } else if (t == 0xff) {
        continue;
      } else if (isMultiByteTag(t)) {
        // For example, 0x9f followed by 0x02 gives 0x9f02. If the second byte has its high bit
        // set, a third byte is appended.
        t = (t << 8) | readByte(off++);

        if (isLongForm(t))
          t = (t << 8) | readByte(off++);

        // A third byte with the high bit set is rejected, so tags are at most three bytes long.
        if (isLongForm(t))
          throw new TlvException();
      }

      // read length
      int l = readByte(off++);

      // Below 128 the byte is the length itself. Otherwise its low bits count the length bytes
      // that follow: 0x82 0x01 0x00 means 256.
      if (l >= 128) {
        // Multi-byte length encoding, long form
        int i = l & 0x7f;

        // At most three length bytes, so l stays below 2^24 and cannot overflow an int.
        if (i > 3)
          throw new TlvException();

        for (l = 0; i > 0; i--, off++)
          l = (l << 8) | readByte(off);
      }

      // Construct TLV tree.
      if (l > end - off)
        throw new TlvException();

      // The check above keeps the child inside this slice, and the child parses itself if its tag
      // is constructed.
      TlvNode node = new TlvNode(data, off, l, t);
      children.add(node);

      // Let it be the position of next TLV tag
      off += node.getLength();
    }
  }

  // ============================================================================
  // Accessors
  // ============================================================================

  private int getLength() {
    return length;
  }

  public int getTag() {
    return tag;
  }

  public byte[] getValue() {
    // Returns a fresh copy, so callers cannot alter the shared array.
    byte[] result = new byte[length];
    System.arraycopy(data, offset, result, 0, length);

    return result;
  }

  public List<TlvNode> getChildren() {
    // Returns the live internal list, so changes made by callers alter the tree.
    return children;
  }

  // Get the constructed flag in tag.
  public boolean isConstructed() {
    // Bit 0x20 of the first tag byte marks a constructed TLV, as in 0x70 or 0xbf0c.
    return (TlvNode.reduceToByte(tag) & 0x20) != 0;
  }
}
