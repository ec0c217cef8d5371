/*
 * Pairs an integer id with a dictionary body; RouteCenter.MessageNative reads both fields
 * directly.
 */
package cn.garretix;

public class Message
{
	int Id = 0;
	GarreTixDictionary body = null;

	public int getId()
	{
		return Id;
	}

	public GarreTixDictionary getBody()
	{
		return body;
	}

	public Message(int mid, GarreTixDictionary body)
	{
		this.Id = mid;
		this.body = body;
	}

}
