/*
 * Wraps an Android Cursor as an Iterable of entities. Each iterator rewinds the cursor to the
 * position it had at construction and hands rows, through an IndexedCursorWrapper, to an
 * EntityConverter one at a time. first and toList read the rows and then close the cursor; the
 * variants that take a flag can leave it open.
 */
package com.prinevia;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class EntityCursor<T> implements Iterable<T> {
    private final Cursor cursor;
    private final EntityConverter<T> mapper;
    /**
     * The starting position is captured once; -1 means before the first row.
     */
    private final int position;

    EntityCursor(Cursor cursor, EntityConverter<T> mapper) {
        if (cursor.getPosition() > -1)
            position = cursor.getPosition();
        else
            position = -1;
        this.cursor = cursor;
        this.mapper = mapper;
    }

    public void close() {
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    public T first() {
        return firstItem(true);
    }

    public Cursor getCursor() {
        return cursor;
    }

    public List<T> toList() {
        return toList(true);
    }

    @Override
    public Iterator<T> iterator() {
        // Rewinding here lets a still-open cursor be iterated again from the same starting row.
        cursor.moveToPosition(position);
        return new EntityIterator<T>(cursor, mapper);
    }

    public List<T> toList(boolean closeCursor) {
        List<T> result = new ArrayList<T>(cursor.getCount());
        try {
            for (T each : this) {
                result.add(each);
            }
        } finally {
            if (closeCursor) {
                close();
            }
        }
        return result;
    }

    public T firstItem(boolean closeCursor) {
        try {
            Iterator<T> it = iterator();
            return it.hasNext() ? it.next() : null;
        } finally {
            if (closeCursor) {
                close();
            }
        }
    }

    // nested class

    static class EntityIterator<E> implements Iterator<E> {
        private final Cursor cursor;
        private final EntityConverter<E> mapper;
        private boolean hasRow;

        public EntityIterator(Cursor cursor, EntityConverter<E> mapper) {
            this.cursor = new IndexedCursorWrapper(cursor, mapper.getColumns());
            this.mapper = mapper;
            // The wrapper shares the wrapped cursor's position, so moving the raw cursor here
            // moves both. A fresh cursor is advanced to row 0; a cursor already placed has a row
            // unless it sits past the end.
            if (cursor.getPosition() == -1)
                hasRow = cursor.moveToNext();
            else
                hasRow = cursor.getPosition() < cursor.getCount();
        }

        @Override
        public boolean hasNext() {
            return hasRow;
        }

        @Override
        public E next() {
            if (!hasRow) {
                throw new NoSuchElementException();
            }
            E entity = mapper.fromCursor(cursor);
            // The current row is mapped before advancing: with 3 rows, next returns rows 0, 1 and
            // 2, and the third call leaves hasRow false.
            hasRow = cursor.moveToNext();
            return entity;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
