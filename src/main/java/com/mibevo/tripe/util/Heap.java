package com.mibevo.tripe.util;

import java.util.PriorityQueue;

/**
 * The Multiplexor's timer queue: the smallest element, by compareTo, comes first.
 */
public class Heap<T> extends PriorityQueue<T>
{
    private static final long serialVersionUID = 1L;

    /**
     * initialCapacity only presizes the queue; it grows as needed.
     */
    public Heap(int initialCapacity)
    {
        super(initialCapacity);
    }
}
