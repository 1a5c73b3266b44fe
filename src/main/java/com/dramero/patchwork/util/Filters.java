package com.dramero.patchwork.util;

/**
 * Filter implementation and other supporting Filter methods
 */
public class Filters
{
	/**
	 * Create a filter which will accept anything observed.
	 */
	public static <S> Filter<S> getAcceptAllFilter(Class<S> clazz)
	{
		return new Filter<S>()
		{
			@Override
			public boolean accept(S item)
			{
				return true;
			}
		};
	}
	/**
	 * Create a filter which will accept anything not-null.
	 */
	public static <S> Filter<S> getAcceptNonNullFilter(Class<S> clazz)
	{
		// The Class parameter only fixes the type argument; it is never read.
		return new Filter<S>()
		{
			@Override
			public boolean accept(S item)
			{
				return item != null;
			}
		};
	}

	/**
	 * Create a filter which will accept nothing.
	 */
	public static <S> Filter<S> getAcceptNoneFilter(Class<S> clazz)
	{
		return new Filter<S>()
		{
			@Override
			public boolean accept(S item)
			{
				return false;
			}
		};
	}
}
