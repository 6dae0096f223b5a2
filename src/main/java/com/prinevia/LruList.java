/*
 * Least-recently-used cache keyed by string. A HashMap finds nodes by key, while a doubly linked
 * list through the nodes' prev and next fields keeps the order of use: head is the most recent,
 * tail the next to evict. Every public method locks the map, and the private helpers lock it
 * again, which Java allows because monitors are reentrant. get and update move a hit to the head;
 * contains leaves the order alone.
 */
package com.prinevia;

import com.prinevia.zlog.ZLog;

import java.util.HashMap;

public class LruList {
    private final HashMap<String, LruNode> map;
    private final int capacity;

    /**
     * Most recently used node; null when the list is empty.
     */
    LruNode head;
    /**
     * Least recently used node, the one put evicts first.
     */
    LruNode tail;

    public LruList(int capacity) {
        map = new HashMap<>();
        this.capacity = capacity;
    }


    private static void log(String msg) {
        ZLog.i("LruList: " + msg);
    }

    public boolean contains(String key) {
        synchronized (map) {
            return map.containsKey(key);
        }
    }

    /**
     * Example with capacity 2: put A then B gives head B and tail A; get("A") makes A the head, so
     * a later put of C evicts B.
     */
    public LruNode get(String key) {
        synchronized (map) {
            log("get: " + key);

            LruNode entry = map.get(key);
            if (entry != null) {
                unlink(entry);
                addToHead(entry);
            }
            return entry;
        }
    }

    /**
     * Returns the removed node, or null when the key is absent.
     */
    public LruNode remove(String key) {
        synchronized (map) {
            log("remove: " + key);
            if (map.containsKey(key)) {
                LruNode entry = map.remove(key);
                if (entry != null) {
                    unlink(entry);
                    return entry;
                }
            }
            return null;
        }
    }

    /**
     * Only the neighbours and head or tail are relinked; the node keeps its own prev and next, and
     * the map is not touched, so callers drop the key themselves.
     */
    private void unlink(LruNode entry) {
        synchronized (map) {
            log("removeLRU: " + entry.getKey());

            if (entry.prev != null) {
                entry.prev.next = entry.next;
            } else {
                head = entry.next;
            }

            if (entry.next != null) {
                entry.next.prev = entry.prev;
            } else {
                tail = entry.prev;
            }
        }
    }

    /**
     * Links are cleared first so the node carries no stale neighbours. When the map already holds
     * capacity keys, the tail's key leaves the map and the tail is unlinked before the new node
     * goes to the head.
     */
    public void put(LruNode entry) {
        synchronized (map) {
            log("add: " + entry.getKey());
            entry.prev = null;
            entry.next = null;
            if (map.size() >= capacity) {
                map.remove(tail.getKey());
                unlink(tail);
                addToHead(entry);
            } else {
                addToHead(entry);
            }

            map.put(entry.getKey(), entry);
        }

    }

    /**
     * Only the node already stored under the key is moved to the head; the argument itself is not
     * stored, and false tells the caller to put it instead.
     */
    public boolean update(LruNode entry) {
        synchronized (map) {
            log("update: " + entry.getKey());
            LruNode existingEntry = map.get(entry.getKey());
            log("\tentry: " + existingEntry);
            if (existingEntry != null) {
                log("\texists...");
                unlink(existingEntry);
                addToHead(existingEntry);
                log("\tdone: true");
                return true;
            }
            log("\tdone: false");
            return false;
        }
    }

    /**
     * The first node added to an empty list becomes both head and tail.
     */
    private void addToHead(LruNode entry) {
        synchronized (this.map) {
            log("addToLRU: " + entry.getKey());
            entry.next = head;
            entry.prev = null;

            if (head != null) {
                head.prev = entry;
            }

            head = entry;

            if (tail == null) {
                tail = head;
            }

        }
    }

}
