/*
 * Supplies field converters for enum types, storing each constant by its name in a TEXT column and
 * reading it back with Enum.valueOf. A parameterized Enum type is first unwrapped to its first
 * type argument. Any type that is not then an enum class gets null.
 */
package com.prinevia;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class EnumTypeAdapterFactory implements ConverterFactory
{
	@SuppressWarnings("unchecked")
	@Override
	public FieldConverter<?> getConverter(DatabaseManager config, Type type)
	{
		//noinspection ObjectEquality
		if(type instanceof ParameterizedType && ((ParameterizedType)type).getRawType() == Enum.class)
			type = ((ParameterizedType)type).getActualTypeArguments()[0];

		if(!(type instanceof Class))
			return null;

		Class cls = (Class)type;

		if(cls.isEnum())
			return new EnumAdapter(cls);

		return null;
	}

	private static class EnumAdapter<E extends Enum> implements FieldConverter<E>
	{
		private final Class<E> enumClass;
		public EnumAdapter(Class<E> enumClass)
		{
			this.enumClass = enumClass;
		}

		@Override
		public E readRow(Cursor cursor, int columnIndex)
		{
			// A column string that names no constant of the enum makes Enum.valueOf throw
			// IllegalArgumentException, and a null string makes it throw NullPointerException.
			return (E) Enum.valueOf(enumClass, cursor.getString(columnIndex));
		}

		@Override
		public void writeValues(E val, String field, ContentValues values)
		{
			// readRow parses with Enum.valueOf, so the constant name is stored.
			values.put(field, val.name());
		}

		@Override
		public EntityConverter.ColumnType getTable()
		{
			return EntityConverter.ColumnType.TEXT;
		}
	}
}
