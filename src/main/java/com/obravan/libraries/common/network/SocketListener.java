/*
 * Runs on its own thread for one MessageSocket, looping until analyzeMessage returns true, close()
 * is called or a read throws, and then always calling the MessageSocket's disconnect. A PING with
 * details is a request and is answered by queuing a detail-less PING on the MessageSocket. A PING
 * without details is the reply: if the last check was sent at 1000 ms and the reply is read at
 * 1040 ms, the latency becomes 40.
 */
package com.obravan.libraries.common.network;

import java.io.InputStream;
import java.net.Socket;

/**
 * Reads what arrives on a MessageSocket's socket: answers pings, measures latency, hands the rest to the adapter.
 */
public class SocketListener implements Runnable
{
    private Socket socket;
    private NetworkAdapter adapter;
    private MessageSocket messageSocket;
    /**
     * Volatile because close() is called from another thread than the reading loop.
     */
    private volatile boolean closed;
    
    public SocketListener(Socket socket, NetworkAdapter adapter, MessageSocket messageSocket)
    {
        super();
        this.socket = socket;
        this.adapter = adapter;
        this.messageSocket = messageSocket;
        this.closed = false;
    }
    
    public void close()
    {
        closed = true;
    }
    
    public void run()
    {
        boolean mustClose = false;
        
        try
        {
            InputStream stream = socket.getInputStream();
            
            while(!mustClose && !closed)
            {
                Message msg = messageSocket.readMessage(stream, false);
                
                if(msg.getType().equals(InternalServerToClientEvent.PING.toString()))
                {
                    if(msg.getDetails() != null) messageSocket.addMessage(new Message(InternalServerToClientEvent.PING.toString()));
                    else messageSocket.setNetworkLatency((int)(System.currentTimeMillis() - messageSocket.getLastLatencyCheck()));
                }
                else mustClose = adapter.analyzeMessage(msg);
            }
        }
        catch (Exception e)
        {
            // Once close() was called, the read failing is expected, so no SOCKET_ERROR is
            // reported.
            if(!closed) adapter.analyzeMessage(new Message(InternalServerToClientEvent.SOCKET_ERROR.toString()));
        }
        
        messageSocket.disconnect();
    }
}
