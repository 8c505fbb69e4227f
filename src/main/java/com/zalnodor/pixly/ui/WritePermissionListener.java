package com.zalnodor.pixly.ui;

/**
 * Receives an update when the write permission state changes.
 */
public interface WritePermissionListener {
  /**
   * hasPermission carries the new state after each change.
   */
  public void writePermissionUpdated(boolean hasPermission);
}
