/*
 * Abstract render callback that carries an integer callback id, which stays -1 until setCallbackId
 * assigns one.
 */
package cn.garretix;

public abstract class IRenderNode
{
	public abstract void onRender(int mode, int imageID, int state);
	private int mCallbacId = -1;

	public final int getCallbackId()
	{
		return mCallbacId;
	}
	
	public void setCallbackId(int callbackId)
	{
		this.mCallbacId = callbackId;
	}
}
