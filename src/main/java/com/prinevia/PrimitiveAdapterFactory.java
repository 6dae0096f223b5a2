/*
 * Maps plain Java value types to FieldConverters. Each converter reads a value from a Cursor
 * column, writes it into ContentValues, and names the SQLite column type that stores it. A static
 * table, filled once when the class loads, holds one adapter per type, and the primitive and boxed
 * forms of a type share the same adapter class. getConverter answers by exact lookup in that
 * table. Big numbers are kept as text, Date as epoch milliseconds, and byte arrays as blobs.
 */
package com.prinevia;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;

/*
 * Adapters for the Java primitive data types.
 */
public class PrimitiveAdapterFactory implements ConverterFactory {
    /**
     * The table is keyed by exact Class, so a subclass of a listed type, such as a subclass of
     * Date, finds no adapter. Both int.class and Integer.class are needed because a field may be
     * declared either way.
     */
    private static HashMap<Type, FieldConverter<?>> adapters = new HashMap<Type, FieldConverter<?>>(25);

    static {
        // The adapters have no fields, so the single instance in each entry is handed to every
        // caller.
        adapters.put(BigDecimal.class, new BigDecimalAdapter());
        adapters.put(BigInteger.class, new BigIntegerAdapter());
        adapters.put(String.class, new StringAdapter());
        adapters.put(int.class, new IntegerAdapter());
        adapters.put(Integer.class, new IntegerAdapter());
        adapters.put(float.class, new FloatAdapter());
        adapters.put(Float.class, new FloatAdapter());
        adapters.put(short.class, new ShortAdapter());
        adapters.put(Short.class, new ShortAdapter());
        adapters.put(double.class, new DoubleAdapter());
        adapters.put(Double.class, new DoubleAdapter());
        adapters.put(long.class, new LongAdapter());
        adapters.put(Long.class, new LongAdapter());
        adapters.put(byte.class, new ByteAdapter());
        adapters.put(Byte.class, new ByteAdapter());
        adapters.put(byte[].class, new ByteArrayAdapter());
        adapters.put(boolean.class, new BooleanAdapter());
        adapters.put(Boolean.class, new BooleanAdapter());
        adapters.put(Date.class, new DateAdapter());
    }

    /**
     * Returns null for a parameterized or other non-Class type, and for any class missing from the
     * table.
     */
    @Override
    public FieldConverter<?> getConverter(DatabaseManager databaseManager, Type fromType) {
        // This is only valid for raw types.
        if (!(fromType instanceof Class<?>)) {
            return null;
        }

        // Return the adapter.
        return adapters.get(fromType);
    }

    /**
     * The decimal is stored as text so that no digits are lost to floating point.
     */
    private static class BigDecimalAdapter implements FieldConverter<BigDecimal> {
        @Override
        public BigDecimal readRow(Cursor row, int index) {
            // Expects the text that writeValues wrote. Text that is not a decimal number makes the
            // constructor throw NumberFormatException.
            return new BigDecimal(row.getString(index));
        }

        @Override
        public void writeValues(BigDecimal value, String columnName, ContentValues values) {
            // toPlainString avoids exponent form, so 1E+3 is written as "1000" and readRow parses
            // it back as 1000.
            values.put(columnName, value.toPlainString());
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            return EntityConverter.ColumnType.TEXT;
        }
    }

    /**
     * The value round-trips through its decimal string, so magnitudes beyond a 64-bit INTEGER
     * column still fit.
     */
    private static class BigIntegerAdapter implements FieldConverter<BigInteger> {
        @Override
        public BigInteger readRow(Cursor row, int index) {
            return new BigInteger(row.getString(index));
        }

        @Override
        public void writeValues(BigInteger value, String columnName, ContentValues values) {
            values.put(columnName, value.toString());
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            return EntityConverter.ColumnType.TEXT;
        }
    }

    private static class StringAdapter implements FieldConverter<String> {
        @Override
        public String readRow(Cursor row, int index) {
            return row.getString(index);
        }

        @Override
        public void writeValues(String value, String columnName, ContentValues values) {
            values.put(columnName, value);
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            return EntityConverter.ColumnType.TEXT;
        }
    }

    private static class IntegerAdapter implements FieldConverter<Integer> {
        @Override
        public Integer readRow(Cursor row, int index) {
            return row.getInt(index);
        }

        @Override
        public void writeValues(Integer value, String columnName, ContentValues values) {
            values.put(columnName, value);
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            return EntityConverter.ColumnType.INTEGER;
        }
    }

    private static class FloatAdapter implements FieldConverter<Float> {
        @Override
        public Float readRow(Cursor row, int index) {
            return row.getFloat(index);
        }

        @Override
        public void writeValues(Float value, String columnName, ContentValues values) {
            values.put(columnName, value);
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            return EntityConverter.ColumnType.REAL;
        }
    }

    private static class ShortAdapter implements FieldConverter<Short> {
        @Override
        public Short readRow(Cursor row, int index) {
            return row.getShort(index);
        }

        @Override
        public void writeValues(Short value, String columnName, ContentValues values) {
            values.put(columnName, value);
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            return EntityConverter.ColumnType.REAL;
        }
    }

    private static class DoubleAdapter implements FieldConverter<Double> {
        @Override
        public Double readRow(Cursor row, int index) {
            return row.getDouble(index);
        }

        @Override
        public void writeValues(Double value, String columnName, ContentValues values) {
            values.put(columnName, value);
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            return EntityConverter.ColumnType.REAL;
        }
    }

    private static class LongAdapter implements FieldConverter<Long> {
        @Override
        public Long readRow(Cursor row, int index) {
            // The full 64-bit long range fits SQLite's INTEGER storage.
            return row.getLong(index);
        }

        @Override
        public void writeValues(Long value, String columnName, ContentValues values) {
            values.put(columnName, value);
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            return EntityConverter.ColumnType.INTEGER;
        }
    }

    private static class ByteAdapter implements FieldConverter<Byte> {
        @Override
        public Byte readRow(Cursor row, int index) {
            // The int is narrowed to its low 8 bits, so a stored 300 reads back as 44 and a stored
            // 200 as -56.
            return (byte)row.getInt(index);
        }

        @Override
        public void writeValues(Byte value, String columnName, ContentValues values) {
            values.put(columnName, value);
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            return EntityConverter.ColumnType.INTEGER;
        }
    }

    private static class ByteArrayAdapter implements FieldConverter<byte[]> {
        @Override
        public byte[] readRow(Cursor row, int index) {
            return row.getBlob(index);
        }

        @Override
        public void writeValues(byte[] value, String columnName, ContentValues values) {
            values.put(columnName, value);
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            return EntityConverter.ColumnType.BLOB;
        }
    }

    private static class BooleanAdapter implements FieldConverter<Boolean> {
        @Override
        public Boolean readRow(Cursor row, int index) {
            try {
                // Only exactly 1 reads as true; 0, 2 and -1 all read as false.
                return row.getInt(index) == 1;
            } catch (NumberFormatException exception) {
                return Boolean.valueOf("true".equals(row.getString(index)));
            }
        }

        @Override
        public void writeValues(Boolean value, String columnName, ContentValues values) {
            values.put(columnName, value);
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            // Booleans share INTEGER storage, which is why readRow tests for 1.
            return EntityConverter.ColumnType.INTEGER;
        }
    }

    private static class DateAdapter implements FieldConverter<Date> {
        @Override
        public Date readRow(Cursor row, int index) {
            // The column holds milliseconds since the epoch, matching getTime() in writeValues, so
            // new Date(0) is written as 0 and reads back equal.
            return new Date(row.getLong(index));
        }

        @Override
        public void writeValues(Date value, String columnName, ContentValues values) {
            values.put(columnName, value.getTime());
        }

        @Override
        public EntityConverter.ColumnType getTable() {
            return EntityConverter.ColumnType.INTEGER;
        }
    }
}
