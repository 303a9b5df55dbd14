/*
 * Common interface for testing whether a held pointer value is zero.
 */
package com.opera;

public interface CPointer
{
	boolean IsNULL();
}
