/*
 * Wraps a long pointer value for equality, hashing and zero tests.
 */
package com.opera;

class CPointer64 implements CPointer
{
	private long ptr;

	private CPointer64(long ptr)
	{
		this.ptr = ptr;
	}

	public boolean IsNULL()
	{
		return ptr == 0;
	}

	public boolean equals(Object obj)
	{
		return (obj instanceof CPointer64 && ((CPointer64)obj).ptr == ptr);
	}

	public int hashCode()
	{
		// Long's hash XORs both 32-bit halves, so 0x100000001 hashes to 0.
		return new Long(ptr).hashCode();
	}
}
