/*
 * Converts Serializable objects to and from Base64 text by running Java object serialization over
 * an in-memory byte buffer. deserialize reverses serialize, and null maps to null in both
 * directions.
 */
package rpl.torlezo.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Base64Serializer {
  public static String serialize( Serializable o ) throws IOException {
    if (o == null) {
      return null;
    }

    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    ObjectOutputStream oos = new ObjectOutputStream( bao );

    oos.writeObject( o );
    // Closing the stream flushes its buffered bytes into bao, so toByteArray must come after this.
    oos.close();

    return Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
  }

  public static Object deserialize(String s) throws IOException,
      ClassNotFoundException {
    if (s == null) {
      return null;
    }

    byte[] data =  Base64.decode(s, Base64.DEFAULT);

    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));

    // The caller must cast the result; a class that is not on the classpath raises
    // ClassNotFoundException.
    Object o = ois.readObject();
    ois.close();

    return o;
  }

}
