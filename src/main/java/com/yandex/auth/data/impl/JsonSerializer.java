/*
 * Converts extra data to JSON shaped as {"extra_data":{key:{"val":...,"time":...}}} and back.
 * serialize walks the key set and writes each non-null entry. deserialize rebuilds a map of values
 * through AuthHelper and wraps it with accountDataFromMap.
 */
package com.yandex.auth.data.impl;

import com.yandex.auth.AuthHelper;
import com.yandex.auth.data.DataSerializer;
import com.yandex.auth.data.ExtraDataBase;
import com.yandex.auth.util.AndroidUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSerializer extends DataSerializer
{

	private static final String TAG = AndroidUtils.makeLogTag(JsonSerializer.class);

	@Override
	public final String serialize(ExtraDataBase data) throws SerializerException
	{
		final JSONObject json = new JSONObject();
		final JSONObject extra_data = new JSONObject();
		try
		{

			for (String key : data.getKeySet())
			{
				final ExtraDataBase.ExtraValue entry = data.getEntry(key);
				if (entry != null)
				{
					final JSONObject o = new JSONObject();
					// org.json's put with a null value removes the name, so a null value is
					// written without "val". deserialize reads it back as null through the
					// optString default.
					o.put("val", entry.getValue());
					o.put("time", entry.getTime());
					extra_data.put(key, o);
				}
			}
			json.put("extra_data", extra_data);
		}
		catch (JSONException e)
		{
			// JSON failures are rethrown as SerializerException, carrying the original exception's
			// text as the message.
			throw new SerializerException(e.toString());
		}
		return json.toString();
	}

	@Override
	public final ExtraDataBase deserialize(String data) throws SerializerException
	{
		Map<String, ExtraDataBase.ExtraValue> extra_data = new HashMap<String, ExtraDataBase.ExtraValue>();
		try
		{
			final JSONObject json = new JSONObject(data);
			if (json.has("extra_data"))
			{
				final JSONObject extra = json.getJSONObject("extra_data");
				// names() returns null for an empty object, so an empty array stands in and the
				// loop runs zero times.
				JSONArray keys = extra.names();
				if (keys==null){
					keys=new JSONArray();
				}
				for (int i = 0; i < keys.length(); i++)
				{
					final String key = keys.getString(i);
					final JSONObject o = extra.getJSONObject(key);
					// A missing "val" becomes null and a missing "time" becomes 0. A key whose
					// entry is not an object still throws from getJSONObject.
					final String value = o.optString("val", null);
					extra_data.put(key, AuthHelper.createAccountValue(o.optLong("time", 0), value));
				}
			}
			return AuthHelper.accountDataFromMap(extra_data);
		}
		catch (JSONException e)
		{
			throw new SerializerException(e.toString());
		}
	}

	@Override
	public final String getCode()
	{
		// Four characters starting with "@", which is what MapExtraData.serialize requires before
		// prefixing it to the JSON.
		return "@jsn";
	}

}
