/*
 * Static holder whose extension registration leaves the given registry unchanged.
 */
package org.evnenex.tyty.proto;

public final class AppStateOuterClass {
  private AppStateOuterClass() {}
  /**
   * The body is empty, so calling this adds no extensions.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
}
