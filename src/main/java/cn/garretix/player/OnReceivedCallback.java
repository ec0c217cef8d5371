/*
 * Callback that receives a Message together with the channel it arrived on.
 */
package cn.garretix.player;

import cn.garretix.Message;

public interface OnReceivedCallback {
    public void onReceived(String channel, Message message);
}
