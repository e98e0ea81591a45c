/*
 * Runs the client end of a connection: each API call becomes a typed Message queued on one
 * MessageSocket aimed at the server. connect starts the socket's run loop on a new thread and
 * queues the NEW_CONNECTION handshake. analyzeMessage sorts incoming messages by type, reports
 * network events to the base adapter and returns true for the server-end, socket-error,
 * client-limit and invalid-version types.
 */
package com.obravan.libraries.common.network;

import com.obravan.libraries.common.util.Log;

import java.util.List;

public class ClientAdapter extends NetworkAdapter
{
    private ClientInfo serverInfo;
    private ClientInfo clientInfo;
    private MessageSocket messageSocket;
    /**
     * True only between CONNECTION_ACCEPTED and disconnect; it decides whether a socket error
     * reaches the application.
     */
    private boolean shouldBeConnected;
    
    public ClientAdapter(String remoteIpAddress, int remotePort, String version)
    {
        super(false, version);
        serverInfo = new ClientInfo(remoteIpAddress, remotePort);
        // The port stays -1, and the creation time fixed here is carried by every message this
        // adapter sends.
        clientInfo = new ClientInfo(NetworkAdapter.getCurrentIpAddress());
        messageSocket = new MessageSocket(this, serverInfo);
    }
    
    public boolean isOpen()
    {
        boolean retVal = false;
        
        // Open means the socket exists and is connected; MessageSocket.run sets its socket back to
        // null on exit, so a later connect can start again.
        if(messageSocket != null && messageSocket.getSocket() != null) retVal = messageSocket.getSocket().isConnected();
        
        return retVal;
    }
    
    public void connect()
    {
        try
        {  
            if(!isOpen())
            {
                Thread t = new Thread(messageSocket);
                t.start();
                // Queuing right after start works because run opens the socket before it reads the
                // queue, so the handshake waits there until the link exists.
                Message msg = new Message(InternalClientToServerEvent.NEW_CONNECTION.toString(), clientInfo, super.getVersion());
                messageSocket.addMessage(msg);
            }
        }
        catch (Exception e)
        {
            Log.error(ClientAdapter.class, e);
        }   
    }
    
    public ClientInfo getClientInfo()
    {
        return clientInfo;
    }
    
    public void disconnect()
    {
        // Cleared first so the socket error that follows the shutdown is not passed on as an
        // event.
        shouldBeConnected = false;
        Message msg = new Message(InternalClientToServerEvent.END_CONNECTION.toString(), null, clientInfo);
        messageSocket.addMessage(msg);
        
        try
        {
            // Sleeps 2 seconds, during which the run loop can write the queued END_CONNECTION,
            // then reports the disconnect; an interrupt skips the report.
            Thread.sleep(2000);
            super.disconnectSuccessfully(clientInfo);
        }
        catch (Exception ignoreEx){}
    }
    
    public int getMessageLoad()
    {
        return messageSocket.getMessageLoad();
    }

    public int getNetworkLatency(ClientInfo forClient)
    {
        // forClient plays no part: the result is always this one socket's latency.
        return messageSocket.getNetworkLatency();
    }
    
    public void setMeteredConnection(boolean metered)
    {
        messageSocket.setMeteredConnection(metered);
    }
    
    public int getMeteredSize()
    {
        return messageSocket.getMeteredSize();
    }
    
    public void sendMessage(MessageInfo msgInfo)
    {
        Message msg = new Message(InternalClientToServerEvent.NEW_MESSAGE.toString(), msgInfo, clientInfo);
        messageSocket.addMessage(msg);
    }
    
    public void sendMessageTo(MessageInfo msgInfo, List<ClientInfo> clients)
    {
        Message msg = new Message(InternalClientToServerEvent.NEW_MESSAGE.toString(), msgInfo, clientInfo, clients);
        messageSocket.addMessage(msg);
    }
    
    public void sendMessageTo(MessageInfo msgInfo, ClientInfo client)
    {
        Message msg = new Message(InternalClientToServerEvent.NEW_MESSAGE.toString(), msgInfo, clientInfo, client);
        messageSocket.addMessage(msg);
    }
    
    public void sendMessageTo(MessageInfo msgInfo, String clientId)
    {
        Message msg = new Message(InternalClientToServerEvent.NEW_MESSAGE.toString(), msgInfo, clientInfo, clientId);
        messageSocket.addMessage(msg);
    }

    public void serverDisconnect()
    {
        // Only sets the loop's stop flag; the socket closes when run next checks it and runs its
        // finally block.
        messageSocket.disconnect();
        super.serverGoingDown();
    }
    
    public boolean analyzeMessage(Message msg)
    {
        boolean mustClose = false;
        
        if(msg.getType().equals(InternalServerToClientEvent.NEW_MESSAGE.toString())) addNewMessage(msg); 
        else if(msg.getType().equals(InternalServerToClientEvent.END_SERVER_CONNECTION.toString()))
        {
            serverDisconnect();
            mustClose = true;
        }
        else if(msg.getType().equals(InternalServerToClientEvent.SOCKET_ERROR.toString())) 
        {
            // MessageSocket.run also sends SOCKET_ERROR here when it finds its socket closed.
            if(shouldBeConnected) addNewMessage(new NetworkEvent(NetworkEvent.Type.SOCKET_ERROR));
            mustClose = true;
        }
        else if(msg.getType().equals(InternalServerToClientEvent.CLIENT_LIMIT_EXCEEDED.toString()))
        {
            addNewMessage(new NetworkEvent(NetworkEvent.Type.CLIENT_LIMIT_EXCEEDED));
            mustClose = true;
        }
        else if(msg.getType().equals(InternalServerToClientEvent.INVALID_VERSION.toString()))
        {
            addNewMessage(new NetworkEvent(NetworkEvent.Type.INVALID_VERSION));
            mustClose = true;
        }
        else if(msg.getType().equals(InternalServerToClientEvent.CONNECTION_ACCEPTED.toString()))
        {
            super.connectionSuccessful(clientInfo);
            shouldBeConnected = true;
        }
        
        return mustClose;
    }
}
