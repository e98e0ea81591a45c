/*
 * Base for network adapters: it keeps the protocol version and a queue of received Messages that
 * network threads fill and the caller drains. Incoming traffic goes to the subclass's
 * analyzeMessage, and addNewMessage or one of the four event callbacks puts the result in the
 * queue, each callback wrapping just a NetworkEvent type. The caller polls getNextMessage, oldest
 * first, until it returns null.
 */
package com.obravan.libraries.common.network;

import com.obravan.libraries.common.util.Log;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

public abstract class NetworkAdapter
{
    private String version;
    private List<Message> receivedMessages = new LinkedList<Message>();
    
    public NetworkAdapter(boolean server, String version)
    {
        super();
        this.version = version;
    }
    
    /**
     * When the local host name cannot be resolved, the error is logged and the loopback address is
     * returned instead, so callers always get an address string.
     */
    public static String getCurrentIpAddress()
    {
        try
        {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (Exception e)
        {
            Log.error(NetworkAdapter.class, e);
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
    
    public String getVersion()
    {
        return version;
    }
    
    /**
     * Handles a Message that arrived; returns true when the connection must close.
     */
    public abstract boolean analyzeMessage(Message msg);
    
    public void addNewMessage(Message msg)
    {
        // Listener threads add while the caller's thread removes, so both sides lock the same
        // list.
        synchronized(receivedMessages)
        {
            receivedMessages.add(msg);
        }
    }
    
    /**
     * Returns the next Message or NetworkEvent that arrived, or null when there is none.
     */
    public Message getNextMessage()
    {
        Message message = null;
        synchronized(receivedMessages)
        {
            // Removing index 0 of the LinkedList hands out messages in arrival order.
            if(receivedMessages.size() > 0) message = receivedMessages.remove(0);
        }
        
        return message;
    }
    
    public void connectionSuccessful(ClientInfo info)
    {
        addNewMessage(new NetworkEvent(NetworkEvent.Type.CONNECTION_SUCCESSFUL));
    }
    
    public void disconnectSuccessfully(ClientInfo info)
    {
        addNewMessage(new NetworkEvent(NetworkEvent.Type.DISCONNECT_SUCCESSFUL));
    }
    
    public void serverGoingDown()
    {
        addNewMessage(new NetworkEvent(NetworkEvent.Type.SERVER_GOING_DOWN));
    }
    
    public void errorSendingSocketMessage(ClientInfo info)
    {
        addNewMessage(new NetworkEvent(NetworkEvent.Type.SOCKET_ERROR));
    }
}
