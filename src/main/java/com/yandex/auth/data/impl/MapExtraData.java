/*
 * Extra data backed by a map supplied by the caller and used directly. Public put rejects keys
 * starting with "_", while putEntry and getValue add that prefix themselves, so internal entries
 * and caller keys cannot collide. Each write is stamped with the current time in seconds. sync
 * merges another instance by timestamp, and serialize emits the JSON form prefixed with the
 * serializer's code.
 */
package com.yandex.auth.data.impl;

import com.yandex.auth.ExtraData;
import com.yandex.auth.AuthHelper;
import com.yandex.auth.data.DataSerializer;
import com.yandex.auth.data.ExtraDataBase;
import com.yandex.auth.util.AndroidUtils;

import java.util.Map;
import java.util.Set;

public class MapExtraData extends ExtraDataBase
{

	private static final String TAG = AndroidUtils.makeLogTag(ExtraData.class);

	private final Map<String, ExtraValue> entries;

	public MapExtraData(final Map<String, ExtraValue> input)
	{
		// The caller's map is stored by reference, so changes made through this object show up in
		// that map and the other way round.
		this.entries = input;
	}

	@Override
	public Map<String, ExtraValue> getEntries()
	{
		return entries;
	}

	@Override
	public Set<String> getKeySet()
	{
		return getEntries().keySet();
	}

	@Override
	public String get(String key)
	{
		if (getEntries().containsKey(key))
		{
			return getEntries().get(key).getValue();
		}
		return null;
	}

	@Override
	public final ExtraValue getEntry(String key)
	{
		return getEntries().get(key);
	}

	@Override
	public final void sync(final ExtraDataBase sample)
	{
		final Map<String, ExtraValue> our = getEntries();
		new StringBuilder("sync starts with size of ").append(our.size()).append(" with instance ").append(sample);

		for (String key : sample.getKeySet())
		{
			// A key we lack takes the sample's ExtraValue object itself. Both instances then share
			// it, so a later update through one is seen by the other.
			final ExtraValue our_value = this.getEntry(key);
			final ExtraValue sample_value = sample.getEntry(key);

			if (our_value == null)
			{
				our.put(key, sample_value);
				continue;
			}
			our_value.update(sample_value);
		}
		new StringBuilder("sync ended with ").append(our.size()).append(" elements ");
	}

	private boolean storeEntry(String key, String value)
	{
		// Milliseconds are divided down to whole seconds. Example: 12345 ms is stored as time 12.
		getEntries().put(key, AuthHelper.createAccountValue(System.currentTimeMillis() / 1000, value));
		return true;
	}

	@Override
	public final boolean putEntry(String key, String value)
	{
		return storeEntry(prefixKey(key), value);
	}

	@Override
	public final String getValue(String key)
	{
		return this.get(prefixKey(key));
	}

	/**
	 * Example: putEntry("id", v) stores under "_id", and getValue("id") reads "_id". Calling
	 * put("_id", v) throws instead.
	 */
	private static final String prefixKey(String key)
	{
		return "_" + key;
	}

	@Override
	public String toString()
	{
		final StringBuilder s = new StringBuilder();
		for (Map.Entry<String, ExtraValue> stringExtraValueEntry : getEntries().entrySet())
		{
			s.append(stringExtraValueEntry.getKey() + ":" + stringExtraValueEntry.getValue().toString());
			s.append(", ");
		}
		return s.toString();
	}

	@Override
	public boolean put(String key, String value)
	{
		if (key.startsWith("_"))
			throw new IllegalStateException("Invalid key " + key + ". Keys with prefix _ are not allowed. ");
		return storeEntry(key, value);
	}

	@Override
	public String serialize()
	{
		try
		{
			final DataSerializer serializer = new JsonSerializer();
			final String code = serializer.getCode();
			final ExtraDataBase data = this;
			if (data == null)
			{
				throw new DataSerializer.SerializerException("Data can't be NULL");
			}
			if (!code.startsWith("@"))
			{
				throw new DataSerializer.InvalidCodeException("Serializator code must start with '@'");
			}
			if (code.length() != 4)
			{
				throw new DataSerializer.InvalidCodeException("Serializator code must be length of 4");
			}

			// The result is the code followed by the JSON, such as "@jsn{...}". If a
			// SerializerException is thrown, its stack trace is printed and null is returned.
			return serializer.getCode() + serializer.serialize(data);
		}
		catch (DataSerializer.SerializerException e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
