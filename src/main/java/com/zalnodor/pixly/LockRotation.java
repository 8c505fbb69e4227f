/*
 * Screen orientation choices, each with a display label returned by toString and a numeric id for
 * storage; fromId maps an id back to its constant by linear search.
 */
package com.zalnodor.pixly;

public enum LockRotation {
    PORTRAIT("竖屏", 1),
    LANDSCAPE("横屏", 2),
    INVERSE_LANDSCAPE("反向横屏", 3),
    AUTO_ROTATE_LANDSCAPE("自适应旋转-横屏", 4),
    AUTO_ROTATE("自适应旋转", 5),
    FULLY_AUTO_ROTATE("自适应旋转-360°", 6);

    private final String description;
    private final int id;

    LockRotation(String description, int value) {
        this.description = description;
        this.id = value;
    }

    public int getId() {
        return id;
    }

    public static LockRotation fromId(int id) {
        for (LockRotation rotation : values()) {
            if (rotation.id == id) {
                return rotation;
            }
        }
        // Unknown ids, such as 0 or 7, fall back to AUTO_ROTATE_LANDSCAPE.
        return AUTO_ROTATE_LANDSCAPE;
    }

    @Override
    public String toString() {
        return description;
    }
}
