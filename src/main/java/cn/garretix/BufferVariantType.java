/*
 * Integer ids for buffer kinds, passed to native code through getValue(); Unknown is -1.
 */
package cn.garretix;

public enum BufferVariantType
{

				Unknown(-1), RawBytes(0), Image(1);
	private final int	id;

	BufferVariantType(int Id)
	{
		id = Id;
	}

	public int getValue()
	{
		return id;
	}
}
