/*
 * Static native functions over a parameter list addressed by the int id that create() returns.
 * Values are pushed in order and read back by index. pushBytes takes an explicit size, and the id
 * goes to release() at the end.
 */
package cn.garretix;

public class ParameterList
{
	public static native int create();
	
	public static native void release(int id);
	
	public static native int getNumParameters(int id);
	
	public static native void pushInt32(int id,int value);
	public static native int getInt32(int id,int idx);
	
	public static native void pushFloat(int id,float value);
	public static native float getFloat(int id,int idx);
	
	public static native void pushString(int id,String value);
	public static native String getString(int id,int idx);
	
	public static native void pushBytes(int id,byte[] value,int size);
	public static native byte[] getBytes(int id,int idx);
}
