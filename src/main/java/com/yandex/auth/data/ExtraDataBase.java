/*
 * Base for key/value extra data whose entries carry a string value and a timestamp. Subclasses
 * supply the storage, while equals and hashCode are defined here in terms of the stored keys and
 * values.
 */
package com.yandex.auth.data;

import com.yandex.auth.ExtraData;

import java.util.Map;
import java.util.Set;

public abstract class ExtraDataBase implements ExtraData
{
	public interface ExtraValue
	{
		String getValue();

		long getTime();

		/**
		 * In ExtraValueImpl this adopts the sample only when the sample's time is strictly newer.
		 */
		void update(ExtraValue sample);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null) return false;
		if (!(o instanceof ExtraDataBase)) return false;

		final ExtraData another = (ExtraData) o;
		final Set<String> keys = this.getKeySet();
		final Set<String> anotherKeys = another.getKeySet();
		// Equal sizes plus a matching non-null value for each of our keys imply identical key
		// sets. A key whose own value is null makes the objects unequal, because the null check
		// returns false or equals(null) is false.
		if (keys.size() != anotherKeys.size()) return false;
		for (String s : keys)
		{
			final String anotherValue = another.get(s);
			if (anotherValue == null || !anotherValue.equals(get(s)))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		// Only the key set is hashed. Objects that equals accepts have identical key sets, so they
		// hash alike even though values are ignored here.
		return getEntries() != null ? getEntries().keySet().hashCode() : 0;
	}

	public abstract String serialize();

	/**
	 * Entries with prefix "_" are reserved by am inner kitchen
	 * <p/>
	 * You have to use {@link #put(String, String)} for data providing
	 */

	public abstract Map<String, ExtraValue> getEntries();

	public abstract String getValue(String key);

	public abstract ExtraValue getEntry(String key);

	public abstract boolean putEntry(String key, String value);

	public abstract void sync(ExtraDataBase sample);

}
