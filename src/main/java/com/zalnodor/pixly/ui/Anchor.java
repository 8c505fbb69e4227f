/*
 * Lists four compass directions as enum constants, clockwise from north.
 */
package com.zalnodor.pixly.ui;

public enum Anchor {
    NORTH,
    EAST,
    SOUTH,
    WEST
}
