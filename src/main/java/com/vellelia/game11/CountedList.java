/*
 * Pairs an ArrayList presized to the given capacity with two int counters, head and tail, that
 * start at zero.
 */
package com.vellelia.game11;

import java.util.ArrayList;
import java.util.List;

public class CountedList<T> {

    int head = 0;
    int tail = 0;
    List<T> col;

    public CountedList(int capacity) {
        col = new ArrayList<>(capacity);
    }
}
