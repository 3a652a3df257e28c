/*
 * Status receiver like StatusCallback, but Serializable so it can be serialized with its holder.
 */
package rpl.torlezo.util;

import java.io.Serializable;

public interface SerializableStatusCallback extends Serializable {
  public void showStatus(String message);
}
