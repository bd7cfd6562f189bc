/*
 * Contract for turning ExtraDataBase into a string and back, with a short code naming the format.
 * Failures surface as SerializerException, or as its subclass InvalidCodeException for a bad code.
 */
package com.yandex.auth.data;

public abstract class DataSerializer
{

	public static class SerializerException extends Exception
	{

		public SerializerException(String msg)
		{
			super(msg);
		}

	}

	public static final class InvalidCodeException extends SerializerException
	{

		public InvalidCodeException(String msg)
		{
			super(msg);
		}

	}

	public abstract String serialize(ExtraDataBase data) throws SerializerException;

	public abstract ExtraDataBase deserialize(String data) throws SerializerException;

	public abstract String getCode();

}
