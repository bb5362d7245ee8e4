package com.mivorio.dev137436.app336974;

public final class ConfigSingleton
{
	/**
	 * Private, so only code in this class can create an instance.
	 */
	private ConfigSingleton()
	{
	}

	/*
	 * Lazily initialized holder of the single ConfigSingleton instance.
	 */
	static final class Holder
	{
		/**
		 * Built on first access to Holder; JVM class initialization makes this thread-safe.
		 */
		public static final ConfigSingleton INSTANCE = new ConfigSingleton();
	}
}
