/*
 * Keeps head at the oldest byte and tail at the next free slot, leaving one slot unused so that
 * head == tail means empty and stays distinct from full.
 */
package com.renledex.restonsdk.bluetooth;

/**
 * A ring of n slots that holds at most n - 1 bytes, read oldest first.
 */
public class Queue {

    private final byte[] slots;
    private int head;
    private int tail;

    public Queue(int size) {
        slots = new byte[size];
    }

    public int size() {
        return slots.length;
    }

    public boolean full() {
        return (tail + 1) % slots.length == head;
    }

    /**
     * Index 0 is the oldest byte; positions wrap modulo the slot count.
     */
    public byte get(int index) {
        return slots[(head + index) % slots.length];
    }

    /**
     * On a full ring the oldest byte makes room.
     */
    public void write(byte b) {
        if (full()) {
            read();
        }
        slots[tail] = b;
        tail = (tail + 1) % slots.length;
    }

    public byte read() {
        byte b = slots[head];
        head = (head + 1) % slots.length;
        return b;
    }

    public void clear() {
        head = 0;
        tail = 0;
    }
}
