/*
 * A holder of the default id constant; it cannot be instantiated.
 */
package com.alnedor.alikibawimbododo;

final class AdIds {
  static final int DEFAULT_ID = 0;

  private AdIds() {
  }
}
