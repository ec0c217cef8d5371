/*
 * Holds, for one weakly referenced PlayerView, the list of registered MessageClient objects and a
 * queue of outgoing messages. Senders add a MessageNative through queueMessage(), and
 * dispatchMessages() drains the queue into native code. Uid allocation and name lookups are native
 * calls keyed by the view, and initialize() sets the native callback on it. Delivery goes through
 * postToUIThread, which finds the client whose uid equals the destination id and runs its
 * onReceived on the view's thread. One mutex guards both lists, and native dispatch runs outside
 * it.
 */
package cn.garretix;

import android.util.Log;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Vector;

// Senders queue messages at this center, which dispatches them in order
// and delivers them to the receiving client through the UI message loop.
public class RouteCenter
{
	protected class MessageNative
	{
		int version = 1;
		int srcId = 0;
		int dstId = 0;
		int Id = 0;
		GarreTixDictionary body = null;

		protected MessageNative()
		{
		}

		/**
		 * The body dictionary reference is shared with the Message, not copied.
		 */
		protected MessageNative(int src, int dst, Message msg)
		{
			srcId = src;
			dstId = dst;
			Id = msg.Id;
			body = msg.body;
		}
	}

	/**
	 * Held weakly so the center does not keep the view alive; _view.get() returns null once the
	 * view is collected.
	 */
	private WeakReference<PlayerView> _view;
	private Vector<MessageClient> _clients = new Vector<MessageClient>();
	private String TAG = "GarreTix";
	private Vector<MessageNative> _msgs = new Vector<MessageNative>();
	private Object _mutex = new Object();

	RouteCenter(PlayerView view)
	{
		_view = new WeakReference<PlayerView>(view);
	}

	protected void initialize()
	{
		nativeSetCallback(_view.get());
	}

	protected int obtainUid(String name)
	{
		return nativeObtainUid(_view.get(), name);
	}

	/**
	 * Returns an empty name for a uid that is not registered.
	 */
	protected String queryNameFromUid(int uid)
	{
		return nativeQueryNameFromUid(_view.get(), uid);
	}

	protected int queryUidFromName(String name)
	{
		return nativeQueryUidFromName(_view.get(), name);
	}

	private native void nativeDispatchMessage(PlayerView v, MessageNative msg);

	private native int nativeObtainUid(PlayerView v, String name);

	private native String nativeQueryNameFromUid(PlayerView v, int uid);

	private native int nativeQueryUidFromName(PlayerView v, String name);

	private native void nativeReleaseUid(PlayerView v, int id);

	private native void nativeSetCallback(PlayerView v);

	private native void nativeRemoveCallback(PlayerView v);

	public void addClient(MessageClient client)
	{
		synchronized (_mutex)
		{
			// Compares by identity, so the same client object is listed at most once; a duplicate
			// is logged and ignored.
			for (MessageClient t : _clients)
			{
				if (t == client)
				{
					Log.e(TAG, "duplicated MessageClient");
					return;
				}
			}
			_clients.add(client);
		}
	}

	public void removeClient(MessageClient client)
	{
		synchronized (_mutex)
		{
			_clients.remove(client);
		}
	}

	public void dispatchMessages()
	{
		// Moving the queue into a local copy under the lock lets senders keep queueing while
		// native dispatch runs unlocked. Messages queued during dispatch wait for the next call;
		// three queued messages go out in their queue order.
		Vector<MessageNative> tmp = new Vector<MessageNative>();
		synchronized (_mutex)
		{
			tmp.addAll(_msgs);
			_msgs.clear();
		}
		for (MessageNative t : tmp)
			nativeDispatchMessage(_view.get(), t);
	}

	public void queueMessage(MessageNative msg)
	{
		// A null message is dropped without a log.
		if (msg == null)
			return;
		synchronized (_mutex)
		{
			_msgs.add(msg);
		}
	}

	protected void releaseUid(int id)
	{
		nativeReleaseUid(_view.get(), id);
	}

	/**
	 * The native callback is removed first so no delivery arrives while clients are being cleared;
	 * a client's uid that still has a name was not released by its client and is released here.
	 */
	protected void clear()
	{
		nativeRemoveCallback(_view.get());
		Vector<MessageClient> tmp = new Vector<MessageClient>();
		synchronized (_mutex)
		{
			if (_clients.size() != 0)
			{
				Log.i(TAG, "Android MessageClient Not Removed");
			}
			tmp.addAll(_clients);
			_clients.clear();
		}
		for (MessageClient t : tmp)
		{
			String r = nativeQueryNameFromUid(_view.get(), t.getUid());
			if (0 != r.length())
			{
				Log.i(TAG, "Android MessageClient Not Released before Removed");
				nativeReleaseUid(_view.get(), t.getUid());
			}
		}
		tmp.clear();
	}

	protected void postToUIThread(View view, MessageNative msg)
	{
		MessageClient client = null;
		String from = null;
		synchronized (_mutex)
		{
			// The destination id is matched against each client's uid, and the sender's name is
			// looked up while the lock is still held.
			for (final MessageClient t : _clients)
			{
				if (t.getUid() == msg.dstId)
				{
					client = t;
					from = nativeQueryNameFromUid(_view.get(), msg.srcId);
					break;
				}
			}
		}
		// from is set only together with client, so this order keeps from.length() off null. An
		// unregistered sender gives an empty name, and the message is dropped with a log.
		if (null != client && 0 != from.length())
		{
			final Message m = new Message(msg.Id, msg.body);
			final MessageClient finalClient = client;
			final String finalFrom = from;
			// View.post runs the Runnable on the view's UI thread, so onReceived runs there rather
			// than on the caller's thread.
			view.post(new Runnable()
			{
				@Override
				public void run()
				{
					finalClient.onReceived(finalFrom, m);
				}
			});
		} else
		{
			Log.i(TAG, "CenterMayDropMessage");
		}
	}

	private void postMessageOnbehalfRouteCenter(MessageNative msg)
	{
		PlayerView v = _view.get();
		// Once the view has been collected, the message is dropped.
		if (null == v)
			return;
		postToUIThread(v, msg);
	}
}
