package com.mivorio.dev137436.app336974;

public final class SessionSingleton
{
	private SessionSingleton()
	{
	}

	/*
	 * Lazily initialized holder of the single SessionSingleton instance.
	 */
	static final class Holder
	{
		/**
		 * Built on first access to Holder; class initialization makes this thread-safe.
		 */
		public static final SessionSingleton INSTANCE = new SessionSingleton();
	}
}
