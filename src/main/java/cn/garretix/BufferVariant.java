/*
 * Wraps a native buffer that is built from a Java byte array and tagged with a buffer type and an
 * ownership option. The handle sits in mNativePtr until release() or finalize() destroys it. Both
 * of those zero the field afterwards, so a later call skips the destroy.
 */
package cn.garretix;

import android.util.Log;

public class BufferVariant
{
	private long			mNativePtr	= 0;
	private String			TAG			= "GarreTix";

	public enum ParamOption
	{
						Shareble(0), Transferred(1), DeepCopy(2);
		private final int	id;

		ParamOption(int Id)
		{
			id = Id;
		}

		public int getValue()
		{
			return id;
		}
	}

	private native long nativeCreateFromByteArray(byte[] buffer, int bufferSize, int bufferType, int option);

	private native long nativeDestroy(long ptr);

	private BufferVariant()
	{

	}

	private BufferVariant(BufferVariantType bufferType, ParamOption option) throws Exception
	{
		throw (new Exception("Not Implemented"));
	}

	public BufferVariant(byte[] buffer, int bufferSize, BufferVariantType bufferType)
	{
		this(buffer, bufferSize, bufferType, ParamOption.Transferred);
	}

	public BufferVariant(byte[] buffer, int bufferSize, BufferVariantType bufferType, ParamOption option)
	{
		// The enums cross into native code as their integer ids; for example, Image with
		// Transferred is passed as 1 and 1.
		mNativePtr = nativeCreateFromByteArray(buffer, bufferSize, bufferType.getValue(), option.getValue());
	}

	@Override
	protected void finalize()
	{
		if (0 != mNativePtr)
		{
			// A live handle at finalization means release() was never called, hence the log.
			Log.i(TAG, "better release BufferVariant!");
			nativeDestroy(mNativePtr);
			mNativePtr = 0;
		}
	}
	
	public void release()
	{
		if (0 != mNativePtr)
		{
			nativeDestroy(mNativePtr);
			mNativePtr = 0;
		}
	}
}
