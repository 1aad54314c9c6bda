/*
 * An ArrayList capped at maxSize, 100 by default; once full, add evicts the element at removeIndex
 * and places the new one at the end.
 */
package com.quavovo.hsing.utils;

import java.util.ArrayList;

public class BoundedList<E> extends ArrayList<E> {

	private int maxSize = 100;
	private int removeIndex = 1;
	public void setRemoveIndex(int removeIndex)
	{
		this.removeIndex = removeIndex;
	}
	@Override
	public boolean add(E e)
	{
		if(size()>=maxSize)
		{
			remove(removeIndex);
			// This is ArrayList's own add(int, E), so it does not recurse; with maxSize 100, the
			// new element lands at index 99.
			add(maxSize-1, e);
			return true;
		}
		return super.add(e);
	}
	public void setMaxSize(int size)
	{
		maxSize = size;
	}
}
