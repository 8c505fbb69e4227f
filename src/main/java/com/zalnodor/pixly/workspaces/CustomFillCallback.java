/*
 * Declares an empty public class that has no fields, methods or behavior.
 */
package com.zalnodor.pixly.workspaces;

public class CustomFillCallback {
}
