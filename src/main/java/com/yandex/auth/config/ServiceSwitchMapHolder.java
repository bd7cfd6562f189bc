/*
 * Builds two lookup tables: serviceIndexes maps the LOGIN, PAYMENT and TEAM ordinals to 1, 2 and
 * 3, and keyIndexes holds 1, 2 and 3 in slots 0 to 2 for the three ConfigKeys fields. Unset slots
 * stay 0, and each entry is wrapped so that a missing constant throws NoSuchFieldError, which is
 * caught and skips only that entry.
 */
package com.yandex.auth.config;

import com.yandex.auth.AmTypes;

public final class ServiceSwitchMapHolder
{

	public static final int[] serviceIndexes = new int[AmTypes.Service.values().length];

	static final int 
	[] keyIndexes;

	static
	{
		try
		{
			serviceIndexes[AmTypes.Service.LOGIN.ordinal()] = 1;
		}
		catch(NoSuchFieldError e) { }
		try
		{
			serviceIndexes[AmTypes.Service.PAYMENT.ordinal()] = 2;
		}
		catch(NoSuchFieldError e) { }
		try
		{
			serviceIndexes[AmTypes.Service.TEAM.ordinal()] = 3;
		}
		catch(NoSuchFieldError e) { }

		// The fixed slots 0 to 2 need ConfigKeys.values() to have at least three entries.
		keyIndexes = new int[KeyedConfig.ConfigKeys.values().length];
		// each key field is read so that a missing one skips its entry
		try
		{
			int first = KeyedConfig.ConfigKeys.FIRST;
			keyIndexes[0] = 1;
		}
		catch(NoSuchFieldError e) { }
		try
		{
			int second = KeyedConfig.ConfigKeys.SECOND;
			keyIndexes[1] = 2;
		}
		catch(NoSuchFieldError e) { }
		try
		{
			int third = KeyedConfig.ConfigKeys.THIRD;
			keyIndexes[2] = 3;
		}
		catch(NoSuchFieldError e) { }
	}
}
