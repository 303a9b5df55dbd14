/*
 * Wraps an int pointer; equality and hashing use its value.
 */
package com.opera;

class CPointer32 implements CPointer
{
	private int ptr;

	private CPointer32(int ptr)
	{
		this.ptr = ptr;
	}

	public boolean IsNULL()
	{
		return ptr == 0;
	}

	public boolean equals(Object obj)
	{
		// A CPointer64 holding the same value is never equal.
		return (obj instanceof CPointer32 && ((CPointer32)obj).ptr == ptr);
	}

	public int hashCode()
	{
		return ptr;
	}
}
