/*
 * A mutable string value paired with a timestamp. update lets merges keep the most recent write,
 * and equality compares both fields.
 */
package com.yandex.auth.data.impl;

import com.yandex.auth.data.ExtraDataBase;

public final class ExtraValueImpl implements ExtraDataBase.ExtraValue
{

	private long time;
	private String value;

	public ExtraValueImpl(long time, String value)
	{
		this.time = time;
		this.value = value;
	}

	@Override
	public final String getValue()
	{
		return value;
	}

	@Override
	public final long getTime()
	{
		return time;
	}

	@Override
	public final String toString()
	{
		return value;
	}

	@Override
	public final void update(final ExtraDataBase.ExtraValue sample)
	{
		// The sample wins only when strictly newer. Example: ours at time 100 and a sample at time
		// 100 leaves ours unchanged, while a sample at 101 replaces both time and value.
		if (sample.getTime() > time)
		{
			time = sample.getTime();
			value = sample.getValue();
		}
	}

	@Override
	public final boolean equals(final Object o)
	{
		if (this == o) return true;
		// Requires exactly the same class, so another ExtraValue implementation never compares
		// equal.
		if (o == null || getClass() != o.getClass()) return false;

		final ExtraDataBase.ExtraValue that = (ExtraDataBase.ExtraValue) o;

		if (time != that.getTime()) return false;
		if (value != null ? !value.equals(that.getValue()) : that.getValue() != null) return false;

		return true;
	}

	@Override
	public final int hashCode()
	{
		int result = value != null ? value.hashCode() : 0;
		result = 31 * result + (int) (time ^ (time >>> 32));
		return result;
	}

}
