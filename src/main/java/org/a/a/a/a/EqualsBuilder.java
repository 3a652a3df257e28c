package org.a.a.a.a;

import java.util.Set;

public class EqualsBuilder {
  public EqualsBuilder() {
    this.b = true;
  }

  public EqualsBuilder append(final byte lhs, final byte rhs) {
    if (this.b) {
      this.b = (lhs == rhs);
    }
    return this;
  }

  public EqualsBuilder append(final char lhs, final char rhs) {
    if (this.b) {
      this.b = (lhs == rhs);
    }
    return this;
  }
  public EqualsBuilder append(final double lhs, final double rhs) {
    return !this.b ? this : append(Double.doubleToLongBits(lhs), Double
        .doubleToLongBits(rhs));
  }

  public EqualsBuilder append(final float lhs, final float rhs) {
    return !this.b ? this : append(Float.floatToIntBits(lhs), Float
        .floatToIntBits(rhs));
  }

  public EqualsBuilder append(final int lhs, final int rhs) {
    if (this.b) {
      this.b = (lhs == rhs);
    }
    return this;
  }

  public EqualsBuilder append(final long lhs, final long rhs) {
    if (this.b) {
      this.b = (lhs == rhs);
    }
    return this;
  }

  public EqualsBuilder append(final Object lhs, final Object rhs) {
    if (!this.b) {
      return this;
    }
    if (lhs == rhs) {
      return this;
    }
    if (lhs == null || rhs == null) {
      setEquals(false);
      return this;
    }
    final Class lhsClass = lhs.getClass();
    if (!lhsClass.isArray()) {
      this.b = lhs.equals(rhs);
      return this;
    } else if (lhs.getClass() != rhs.getClass()) {
      setEquals(false);
      return this;
    }
    if (lhs instanceof long[]) {
      append((long[]) lhs, (long[]) rhs);
    } else if (lhs instanceof int[]) {
      append((int[]) lhs, (int[]) rhs);
    } else if (lhs instanceof short[]) {
      append((short[]) lhs, (short[]) rhs);
    } else if (lhs instanceof char[]) {
      append((char[]) lhs, (char[]) rhs);
    } else if (lhs instanceof byte[]) {
      append((byte[]) lhs, (byte[]) rhs);
    } else if (lhs instanceof double[]) {
      append((double[]) lhs, (double[]) rhs);
    } else if (lhs instanceof float[]) {
      append((float[]) lhs, (float[]) rhs);
    } else if (lhs instanceof boolean[]) {
      append((boolean[]) lhs, (boolean[]) rhs);
    } else {
      append((Object[]) lhs, (Object[]) rhs);
    }
    return this;
  }

  public EqualsBuilder append(final short lhs, final short rhs) {
    if (this.b) {
      this.b = lhs == rhs;
    }
    return this;
  }

  public EqualsBuilder append(final boolean lhs, final boolean rhs) {
    if (this.b) {
      this.b = (lhs == rhs);
    }
    return this;
  }

  public EqualsBuilder append(final byte[] lhs, final byte[] rhs) {
    if (!this.b) {
      return this;
    }
    if (lhs == rhs) {
      return this;
    }
    if (lhs == null || rhs == null) {
      setEquals(false);
      return this;
    }
    if (lhs.length != rhs.length) {
      setEquals(false);
      return this;
    }
    for (int i = 0; i < lhs.length && this.b; ++i) {
      append(lhs[i], rhs[i]);
    }
    return this;
  }
  public EqualsBuilder append(final char[] lhs, final char[] rhs) {
    if (!this.b) {
      return this;
    }
    if (lhs == rhs) {
      return this;
    }
    if (lhs == null || rhs == null) {
      setEquals(false);
      return this;
    }
    if (lhs.length != rhs.length) {
      setEquals(false);
      return this;
    }
    for (int i = 0; i < lhs.length && this.b; ++i) {
      append(lhs[i], rhs[i]);
    }
    return this;
  }

  public EqualsBuilder append(final double[] lhs, final double[] rhs) {
    if (!this.b) {
      return this;
    }
    if (lhs == rhs) {
      return this;
    }
    if (lhs == null || rhs == null) {
      setEquals(false);
      return this;
    }
    if (lhs.length != rhs.length) {
      setEquals(false);
      return this;
    }
    for (int i = 0; i < lhs.length && this.b; ++i) {
      append(lhs[i], rhs[i]);
    }
    return this;
  }

  public EqualsBuilder append(final float[] lhs, final float[] rhs) {
    if (!this.b) {
      return this;
    }
    if (lhs == rhs) {
      return this;
    }
    if (lhs == null || rhs == null) {
      setEquals(false);
      return this;
    }
    if (lhs.length != rhs.length) {
      setEquals(false);
      return this;
    }
    for (int i = 0; i < lhs.length && this.b; ++i) {
      append(lhs[i], rhs[i]);
    }
    return this;
  }

  public EqualsBuilder append(final int[] lhs, final int[] rhs) {
    if (!this.b) {
      return this;
    }
    if (lhs == rhs) {
      return this;
    }
    if (lhs == null || rhs == null) {
      setEquals(false);
      return this;
    }
    if (lhs.length != rhs.length) {
      setEquals(false);
      return this;
    }
    for (int i = 0; i < lhs.length && this.b; ++i) {
      append(lhs[i], rhs[i]);
    }
    return this;
  }

  public EqualsBuilder append(final long[] lhs, final long[] rhs) {
    if (!this.b) {
      return this;
    }
    if (lhs == rhs) {
      return this;
    }
    if (lhs == null || rhs == null) {
      setEquals(false);
      return this;
    }
    if (lhs.length != rhs.length) {
      setEquals(false);
      return this;
    }
    for (int i = 0; i < lhs.length && this.b; ++i) {
      append(lhs[i], rhs[i]);
    }
    return this;
  }

  public EqualsBuilder append(final Object[] lhs, final Object[] rhs) {
    if (!this.b) {
      return this;
    }
    if (lhs == rhs) {
      return this;
    }
    if (lhs == null || rhs == null) {
      setEquals(false);
      return this;
    }
    if (lhs.length != rhs.length) {
      setEquals(false);
      return this;
    }
    for (int i = 0; i < lhs.length && this.b; ++i) {
      append(lhs[i], rhs[i]);
    }
    return this;
  }

  public EqualsBuilder append(final short[] lhs, final short[] rhs) {
    if (!this.b) {
      return this;
    }
    if (lhs == rhs) {
      return this;
    }
    if (lhs == null || rhs == null) {
      setEquals(false);
      return this;
    }
    if (lhs.length != rhs.length) {
      setEquals(false);
      return this;
    }
    for (int i = 0; i < lhs.length && this.b; ++i) {
      append(lhs[i], rhs[i]);
    }
    return this;
  }

  public EqualsBuilder append(final boolean[] lhs, final boolean[] rhs) {
    if (!this.b) {
      return this;
    }
    if (lhs == rhs) {
      return this;
    }
    if (lhs == null || rhs == null) {
      setEquals(false);
      return this;
    }
    if (lhs.length != rhs.length) {
      setEquals(false);
      return this;
    }
    for (int i = 0; i < lhs.length && this.b; ++i) {
      append(lhs[i], rhs[i]);
    }
    return this;
  }
  protected void setEquals(final boolean equal) {
    this.b = equal;
  }
  public boolean isEquals() {
    return this.b;
  }

  private boolean b;
  private static final ThreadLocal<Set<Object>> a;

  static {
    a = new ThreadLocal<Set<java.lang.Object>>();
  }
}
