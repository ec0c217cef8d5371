/*
 * A key-value store held in native memory behind mNativePtr, with typed set, get and is-checks for
 * 32-bit ints, strings, floats and BufferVariant objects. Each public method forwards the handle
 * to a static native function and does no checks of its own, so the handle should still be live;
 * after release() it is 0 and is passed through as is. Keys are walked by calling loopReset() once
 * and then loopNextKey() repeatedly. The walk position lives in the native object, since the Java
 * side keeps none.
 */
package cn.garretix;

import android.util.Log;

public class GarreTixDictionary
{
	private long	mNativePtr	= 0;
	private String	TAG			= "GarreTix";

	private native long nativeCreate();

	private native void nativeDestroy(long ptr);

	public GarreTixDictionary()
	{
		mNativePtr = nativeCreate();
	}

	@Override
	protected void finalize()
	{
		if (mNativePtr != 0)
		{
			Log.i(TAG, "better release GarreTixDictionary!");
			nativeDestroy(mNativePtr);
		}
		// Zeroing after the check means a later release() does not destroy the same handle again.
		mNativePtr = 0;
	}
	
	public void release()
	{
		if (mNativePtr != 0)
		{
			nativeDestroy(mNativePtr);
		}
		// As in finalize(), the zeroed handle makes a repeat release() a no-op.
		mNativePtr = 0;
	}
	
	private native static void nativeLoopReset(long ptr);

	private native static String nativeLoopNextKey(long ptr);

	private native static void nativeSetInt32(long ptr, String key, int v);

	private native static int nativeGetInt32(long ptr, String key);

	private native static boolean nativeIsInt32(long ptr, String key);

	private native static void nativeSetString(long ptr, String key, String s);

	private native static String nativeGetString(long ptr, String key);

	private native static boolean nativeIsString(long ptr, String key);

	private native static void nativeSetFloat(long ptr, String key, float v);

	private native static float nativeGetFloat(long ptr, String key);

	private native static boolean nativeIsFloat(long ptr, String key);

	private native static int nativeSize(long mNativePtr);

	private native static void nativeSetBufferVariant(long ptr, String key, BufferVariant value);

	private native static BufferVariant nativeGetBufferVariant(long ptr, String key);

	private native static boolean nativeIsBufferVariant(long ptr, String key);

	public int size()
	{
		return nativeSize(mNativePtr);
	}

	/**
	 * Call this before the first loopNextKey() of a walk.
	 */
	public void loopReset()
	{
		nativeLoopReset(mNativePtr);
	}

	public String loopNextKey()
	{
		return nativeLoopNextKey(mNativePtr);
	}

	public void setInt32(String key, int v)
	{
		nativeSetInt32(mNativePtr, key, v);
	}

	/**
	 * Nothing on the Java side checks that the key holds an int; isInt32 tests that first.
	 */
	public int getInt32(String key)
	{
		return nativeGetInt32(mNativePtr, key);
	}

	public boolean isInt32(String key)
	{
		return nativeIsInt32(mNativePtr, key);
	}

	public void setString(String key, String v)
	{
		nativeSetString(mNativePtr, key, v);
	}

	public String getString(String key)
	{
		return nativeGetString(mNativePtr, key);
	}

	public boolean isString(String key)
	{
		return nativeIsString(mNativePtr, key);
	}

	public void setFloat(String key, float v)
	{
		nativeSetFloat(mNativePtr, key, v);
	}

	public float getFloat(String key)
	{
		return nativeGetFloat(mNativePtr, key);
	}

	public boolean isFloat(String key)
	{
		return nativeIsFloat(mNativePtr, key);
	}

	/**
	 * The BufferVariant object itself is passed to native code, not its handle.
	 * StreamService.updateFrame releases its own BufferVariant separately after the command.
	 */
	public void setBufferVariant(String key, BufferVariant value)
	{
		nativeSetBufferVariant(mNativePtr, key, value);
	}

	public BufferVariant getBufferVariant(String key)
	{
		return nativeGetBufferVariant(mNativePtr, key);
	}

	public boolean isBufferVariant(String key)
	{
		return nativeIsBufferVariant(mNativePtr, key);
	}
}
