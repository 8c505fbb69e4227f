/*
 * Extends libGDX's Array with a bulk insert of an array of values and a range removal whose second
 * argument counts the items removed.
 */
package com.zalnodor.pixly;

import com.badlogic.gdx.utils.Array;

public class FrameArray<T> extends Array<T> {

    public void insert(int index, T[] values) {
        Object[] items = this.items;
        if (index > size) throw new IndexOutOfBoundsException("index can't be > size: " + index + " > " + size);
        // Grows the array when size - 1 + values.length reaches capacity, to 1.25 times that
        // figure: size 4, three values and capacity 6 give 6 >= 6, so the new capacity is 7.
        if (size - 1 + values.length >= items.length)
            items = this.resize((int) ((size - 1 + values.length) * 1.25f));
        // Ordered arrays shift the tail right by values.length; unordered ones move values.length
        // items from index to the end.
        if (ordered)
            System.arraycopy(items, index, items, index + values.length, size - index);
        else {
            System.arraycopy(items, index, items, size, values.length);
        }
        size += values.length;
        System.arraycopy(values, 0, items, index, values.length);
    }

    @Override
    public void removeRange( int start, int end ) {
        if (start > this.size) throw new IndexOutOfBoundsException("index can't be > size: " + start + " > " + size);
        if ( start + end > this.size) throw new IndexOutOfBoundsException("index can't be > size: " + start + " > " + size);
        T[] items = this.items;
        if (ordered)
            System.arraycopy(items, start+end, items, start, size - (start+end));
        else
            System.arraycopy(items, size - Math.min(end, size - (start + end)), items, start, Math.min(end, size - (start + end)));
        // end is a count, so size drops by end.
        size -= end;
    }
}
