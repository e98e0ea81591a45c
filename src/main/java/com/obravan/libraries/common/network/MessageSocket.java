/*
 * Moves serialized Message objects over one TCP socket and keeps rolling ten-second traffic
 * statistics. run, started on its own thread, opens the socket if none was supplied, starts a
 * SocketListener on it, then loops: it sends a PING every ten seconds, writes queued messages one
 * at a time and prunes statistics older than ten seconds. Other threads queue messages with
 * addMessage and stop the loop with disconnect; the queue is guarded by this object's lock, each
 * statistics collection by its own. Every message goes through a fresh object stream, and reads
 * pass a class filter.
 */
package com.obravan.libraries.common.network;

import com.obravan.libraries.common.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class MessageSocket implements Runnable
{
    private NetworkAdapter adapter;
    private ClientInfo info;
    /**
     * Stop flag for run; run resets it to false on start, so a disconnect before that has no
     * effect.
     */
    private boolean mustClose;
    private List<Message> pendingRequests = new LinkedList<Message>();
    private Socket socket;
    private SocketListener socketListener;
    private static final long STATS_REFRESH_THRESHOLD = 10000;
    private int networkLatency;
    /**
     * Starting in the past makes the first PING go out about 10000 - 5555 = 4445 ms after this
     * object is created.
     */
    private long lastLatencyCheck = System.currentTimeMillis() - 5555l;
    /**
     * Send times in milliseconds, one per message run writes, pruned after ten seconds; its size
     * is the message load.
     */
    private List<Long> messageLoadList;
    private Hashtable<Long, Integer> messageSizeList; // key=unix time, value=size of message(s) at that ms
    /**
     * When true, every message read or written is serialized once more to record its size.
     */
    private boolean meteredConnection;
    // A peer may only make the protocol's own classes: this package's, MessageInfo payloads, java.lang and java.util
    private static final ObjectInputFilter MESSAGE_FILTER = new ObjectInputFilter()
    {
        private final ObjectInputFilter allowed = ObjectInputFilter.Config.createFilter("com.obravan.libraries.common.network.*;java.lang.*;java.util.*;!*");
        
        public Status checkInput(FilterInfo filterInfo)
        {
            // Checked before the pattern filter so a MessageInfo class outside the listed packages
            // is admitted instead of reaching the final reject-all.
            if(filterInfo.serialClass() != null && MessageInfo.class.isAssignableFrom(filterInfo.serialClass())) return Status.ALLOWED;
            return allowed.checkInput(filterInfo);
        }
    };
    
    public MessageSocket(NetworkAdapter adapter, ClientInfo info)
    {
        super();
        this.adapter = adapter;
        this.info = info;
        this.mustClose = false;
        this.socket = null;
        messageLoadList = new ArrayList<Long>();
        messageSizeList = new Hashtable<Long, Integer>();
        meteredConnection = false;
    }
    
    /**
     * Takes an existing socket, so run skips openSocket.
     */
    public MessageSocket(NetworkAdapter adapter, ClientInfo info, Socket socket)
    {
        super();
        this.adapter = adapter;
        this.info = info;
        this.mustClose = false;
        this.socket = socket;
        messageLoadList = new ArrayList<Long>();
        messageSizeList = new Hashtable<Long, Integer>();
        meteredConnection = false;
    }
    
    public static int getMessageSize(Message msg) throws IOException
    {
        int size = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A new stream per call writes its own header, so the count includes the header just as
        // writeMsg's output does.
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(msg);
        oos.close();
        baos.close();
        size = baos.size();
        
        return size;
    }
    
    public ClientInfo getClientInfo()
    {
        return info;
    }
    
    public Socket getSocket()
    {
        return socket;
    }
    
    public void addMessage(Message message)
    {
        synchronized(this)
        {
            pendingRequests.add(message);
        }
    }
    
    private Message getNextMessage()
    {
        Message message = null;
        synchronized(this)
        {
            // Removes from the head, so messages go out in the order addMessage queued them;
            // returns null when nothing waits.
            if(pendingRequests.size() > 0) message = pendingRequests.remove(0);
        }
        
        return message;
    }
    
    public boolean isSameClient(ClientInfo client)
    {
        return client.isSameClient(info);
    }
    
    public void disconnect()
    {
        mustClose = true;
    }
  
    public void run()
    {
        try 
		{
            mustClose = false;
            
            if(socket == null)
            {
                // Waits up to four seconds to connect; a failure lands in the catch below, which
                // reports a send error to the adapter.
                socket = openSocket(info.getIpAddress(), info.getPort());
            }
            
            socketListener = new SocketListener(socket, adapter, this);
            Thread t = new Thread(socketListener);
            t.start();
       
            while(!mustClose)
			{
                if(lastLatencyCheck + STATS_REFRESH_THRESHOLD < System.currentTimeMillis())
			    {
			        lastLatencyCheck = System.currentTimeMillis();
				    Message message = new Message(InternalServerToClientEvent.PING.toString(), new StringMessage("pleaseReturn"));
					writeToSocket(socket, message);
					incMessageLoad();
			    }
			    
                Message message = getNextMessage();
                
       		    if(message != null)
			    {
                    writeToSocket(socket, message);
			        incMessageLoad();
			    }
       		    else if(socket.isClosed()) // if writing process find socket closed, close socketlistener too
                {
       		        // Only checked when the queue is empty; writes into a closed socket swallow
       		        // their SocketException, so this is where a closed socket surfaces.
       		        adapter.analyzeMessage(new Message(InternalServerToClientEvent.SOCKET_ERROR.toString()));
                    mustClose = true;
                }
			    
			    long currentTime = System.currentTimeMillis();
       		    
      		    // Clean up of the load message list. Anything older than 10 seconds is deleted. 
       		    synchronized(messageLoadList)
       		    {
                    // Index walk with i-- after each removal so the element shifted into slot i is
                    // not skipped.
                    for(int i = 0; i < messageLoadList.size(); i++)
                    {
                        if(messageLoadList.get(i) + STATS_REFRESH_THRESHOLD < currentTime)
                        {
                            messageLoadList.remove(i);
                            i--;
                        }
                    }
       		    }
       		    
       		    synchronized(messageSizeList)
       		    {
       		        // Keys are collected first because removing from the Hashtable while iterating
       		        // its key set would throw ConcurrentModificationException.
       		        List<Long> toRemove = new ArrayList<Long>();
       		        
       		        for(Long time : messageSizeList.keySet())
       		        {
       		            if(time + STATS_REFRESH_THRESHOLD < currentTime) toRemove.add(time);
       		        }      		     
       		        
       		        for(Long time : toRemove)
       		        {
       		            messageSizeList.remove(time);
       		        }
       		    }   
            }
        } 
		catch (Exception e) 
		{
			Log.error(MessageSocket.class, e);
			// Any failure, openSocket's included, reaches the adapter here before the finally
			// block closes the listener and socket.
			adapter.errorSendingSocketMessage(info);
        }
		finally
        {
            if(socket != null)
            {
				try
				{
					socketListener.close();
					if(!socket.isClosed()) socket.close();
				}
				catch (Exception e)
				{
					Log.error(MessageSocket.class, e);
				}
           }
        }
        
        // Clearing the socket makes ClientAdapter.isOpen return false and lets the next run open a
        // new socket.
        socket = null;
    }
    
    public void incMessageLoad()
    {
        synchronized(messageLoadList)
        {
            messageLoadList.add(System.currentTimeMillis());
        }
    }
    
    public int getMessageLoad()
    {
        int load = 0;
        
        synchronized(messageLoadList)
        {
            load = messageLoadList.size();
        }
        
        return load;
    }
    
    /**
     * Bytes read and written in roughly the last ten seconds, since run prunes older entries;
     * nothing new is added while metering is off.
     */
    public int getMeteredSize()
    {
        int size = 0;
     
        synchronized(messageSizeList)
        {
            for(Integer val : messageSizeList.values())
            {
                size += val;
            }
            
            return size;
        }
    }
    
    public void setMeteredConnection(boolean metered)
    {
        meteredConnection = metered;
    }
    
    private void addMeteredMessage(int size)
    {
        long timestamp = System.currentTimeMillis();
        synchronized(messageSizeList)
        {
            // Messages in the same millisecond share one key, so their sizes are summed rather
            // than overwritten.
            if(messageSizeList.get(timestamp) == null)
            {
                messageSizeList.put(timestamp, size);
            } 
            else messageSizeList.put(timestamp, messageSizeList.get(timestamp) + size);
        }
    }
    
    
    public void writeMessage(OutputStream stream, Message msg, boolean mustClose)
    {
        try
        {
            if(meteredConnection)
            {
                int length = getMessageSize(msg);
                addMeteredMessage(length);
            }
            MessageSocket.writeMsg(stream, msg, mustClose);
            
        }
        catch(SocketException ignore)
        {

        }
        catch (Exception e)
        {
            Log.error(MessageSocket.class, e);
        }
    }
    
    public static void writeMsg(OutputStream stream, Message msg, boolean mustClose) throws IOException
    {
        try
        {
            // A fresh ObjectOutputStream per message writes a new stream header, which readMsg's
            // fresh ObjectInputStream expects, so both ends must keep one stream per message.
            ObjectOutputStream oout = new ObjectOutputStream(stream);
            oout.writeObject(msg);
            oout.flush();
            
            // Closing also closes the socket's stream, so writeToSocket passes false.
            if(mustClose) oout.close();
        }
        catch(SocketException ignore)
        {

        }
    }
    
    
    
    public Message readMessage(InputStream stream, boolean mustClose) throws Exception
    {
        Message message = null;
        
        try 
        {
            message = MessageSocket.readMsg(stream, mustClose);
            // Size is taken by serializing the decoded message again, not by counting the bytes
            // actually read.
            if(meteredConnection)
            {
                int length = getMessageSize(message);
                addMeteredMessage(length);
            }
        }
        catch (ConcurrentModificationException e)
        {
            Log.error(MessageSocket.class, e);
        }
        
        return message;
    }
    
    public static Message readMsg(InputStream stream, boolean mustClose) throws Exception
    {
        ObjectInputStream in = null;
        Message message = null;
        
        in = new ObjectInputStream(stream);
        // Set before readObject, as ObjectInputStream refuses a filter once reading has begun.
        in.setObjectInputFilter(MESSAGE_FILTER);
        // Blocks until a whole object arrives; a filter rejection throws InvalidClassException and
        // a non-Message object throws ClassCastException, both passed to the caller.
        message = (Message)in.readObject();

        if(mustClose) in.close();
        
        return message;
    }
    
    
    
    
    
    
    
	private void writeToSocket(Socket socket, Message message) throws Exception
	{
		try
		{
			// writeMessage catches everything it throws, so the catches below only see failures
			// from getOutputStream.
			writeMessage(socket.getOutputStream(), message, false);
		}
		catch (ConcurrentModificationException e)
		{
			Log.error(MessageSocket.class, e);
		}
        catch(SocketException ignore)
        {

        }
		catch (IOException e)
		{
		    Log.error(MessageSocket.class, e);
			// Rethrown so run's loop stops and the adapter hears of the failure.
			throw e;
		}
	}
	
	public static Socket openSocket(String server, int port) throws Exception
	{
		try
		{
			InetAddress inetAddress = InetAddress.getByName(server);
			SocketAddress socketAddress = new InetSocketAddress(inetAddress, port); 				

			Socket socket = new Socket();
			
			// Keep-alive is set before connecting; 4000 is the connect timeout in milliseconds.
			socket.setKeepAlive(true);
			socket.connect(socketAddress, 4000);
			
			return socket;
		}
		catch(SocketTimeoutException e)
		{
			Log.info(MessageSocket.class, "Cannot reach socket");
			throw e;
		}
        catch (Exception ste)
        {
            throw ste;
        }
	}
	
	public int getNetworkLatency()
	{
	    // Stays 0 until setNetworkLatency is called; run only sends the PING.
	    return networkLatency;
	}
	
	public void setNetworkLatency(int latency)
	{
	    this.networkLatency = latency;
	}
	
	public long getLastLatencyCheck()
	{
	    return lastLatencyCheck;
	}
}
