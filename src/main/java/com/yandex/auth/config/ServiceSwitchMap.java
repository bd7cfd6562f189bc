/*
 * Maps each Service ordinal to a small case number: TEAM to 1, PAYMENT to 2, and every other
 * service to 0.
 */
package com.yandex.auth.config;

import com.yandex.auth.AmTypes;

final class ServiceSwitchMap
{

	static final int[] serviceIndexes = new int[AmTypes.Service.values().length];

	static
	{
		try
		{
			serviceIndexes[AmTypes.Service.TEAM.ordinal()] = 1;
		}
		catch(NoSuchFieldError e) { }
		try
		{
			serviceIndexes[AmTypes.Service.PAYMENT.ordinal()] = 2;
		}
		catch(NoSuchFieldError e) { }
	}

	ServiceSwitchMap()
	{
	}
}
