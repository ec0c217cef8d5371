package cn.garretix;

import android.util.Log;

import cn.garretix.player.OnReceivedCallback;

public class MessageClient
{
	private RouteCenter _center = null;
	private int _id = 0;
	private String _dest;
	private String _name;
	private OnReceivedCallback _callback;
	private Object _mutex = new Object();

	private static String TAG = "GarreTix";

	/**
	 * The uid is obtained before any field is set, so a 0 uid fails fast and leaves nothing
	 * registered.
	 */
	MessageClient(PlayerView player, String name, OnReceivedCallback callback) throws RuntimeException
	{
		if (player == null)
			throw new RuntimeException("PlayerView Null");
		if (callback == null)
			throw new RuntimeException("OnReceivedCallback Null");
		
		int id = player.getRouteCenter().obtainUid(name);
		if (id == 0)
			throw new RuntimeException("name not valid!");
		_id = id;
		_name = name;
		_center = player.getRouteCenter();
		_callback = callback;
	}
	
	/**
	 * Returns null instead of throwing on a null player, a null callback or a rejected name; the
	 * client is registered with the player only on success.
	 */
	public static MessageClient create(PlayerView player, String name, OnReceivedCallback onReceivedCallback)
	{
		MessageClient client = null;
		try
		{
			client = new MessageClient(player, name, onReceivedCallback);
		} catch (Exception e)
		{
			Log.i(TAG, "createMessageClient: " + e.getMessage());
			return null;
		}

		player.addClient(client);
		return client;
	}

	public void release()
	{
		// After release, send returns false and incoming messages are logged as lost; calling
		// release twice fails because _center is then null.
		synchronized (_mutex)
		{
			_center.releaseUid(_id);
			_id = 0;
			_center.removeClient(this);
			_callback = null;
			_center = null;
		}
	}

	/** this function does not check the validation of the destination;
	 * it is looked up when sending.
	 * @param dest: name of destination client.
	 */
	public boolean setDest(String dest)
	{
		_dest = dest;
		return true;
	}
	
	/** this function takes the message body into itself, so call with caution. 
	 * @param body message body to send.
	 * @return tells whether send out success.
	 */
	public boolean send(Message body)
	{
		// The destination is resolved at send time, so a name that is unknown or already released
		// fails here with false.
		synchronized (_mutex)
		{
			if (null == _center)
			{
				return false;
			}
			int dstId = _center.queryUidFromName(_dest);
			if (dstId == 0)
			{
				Log.i(TAG, "MessageClient dest notExist!");
				return false;
			}
			RouteCenter.MessageNative msg = _center.new MessageNative(_id, dstId, body);
			_center.queueMessage(msg);
		}
		return true;
	}

	void onReceived(String from, Message body)
	{
		OnReceivedCallback callback;
		// The callback is copied under the lock but run outside it, so a receiver can call send or
		// release without deadlocking.
		synchronized (_mutex)
		{
			if (null == _callback)
			{
				Log.i(TAG, "Lost msg from: " + from);
				return;
			}
			callback = _callback;
		}
		if (callback != null)
			callback.onReceived(from, body);
	}

	protected int getUid()
	{
		return _id;
	}

}
