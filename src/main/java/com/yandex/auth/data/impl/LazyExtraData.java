/*
 * Keeps the serialized string and parses it only on the first getEntries call. Until then,
 * serialize and toString hand back the source string, so unread data is passed along without a
 * parse.
 */
package com.yandex.auth.data.impl;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.data.ExtraDataBase;

import java.util.HashMap;
import java.util.Map;

public final class LazyExtraData extends MapExtraData
{

	private final String source;
	private ExtraDataBase data;

	public LazyExtraData(final String source)
	{
		// The map given to super is never read, because every MapExtraData accessor goes through
		// the overridden getEntries.
		super(new HashMap<String, ExtraValue>());
		this.source = source;
	}

	// TODO handle multithread in right way
	@Override
	public final Map<String, ExtraValue> getEntries()
	{
		if (data == null)
		{
			synchronized (this)
			{
				data = AuthHelper.deserializeAccountData(source);
			}
		}
		return data.getEntries();
	}

	@Override
	public final String serialize()
	{
		return data == null ? source : data.serialize();
	}

	@Override
	public final String toString()
	{
		return data == null ? source : super.toString();
	}
}
