/*
 * Identifies one network endpoint by address and creation time; the port is kept for connecting
 * and display but plays no part in identity.
 */
package com.obravan.libraries.common.network;

import java.io.Serializable;

public class ClientInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String ipAddress;
    private int port;
    /**
     * Set once in each constructor to the current millisecond and never changed, so it is
     * serialized with the object and stays fixed.
     */
    private long timeCreated;
    

    public ClientInfo(String ipAddress)
    {
        super();
        this.ipAddress = ipAddress;
        this.port = -1;
        timeCreated = System.currentTimeMillis(); 
    }
    
    public ClientInfo(String ipAddress, int port)
    {
        this.ipAddress = ipAddress;
        this.port = port;
        timeCreated = System.currentTimeMillis(); 
    }
    
    public boolean isSameClient(ClientInfo info)
    {
        boolean same = false;
        
        // Two objects made from the same address in the same millisecond count as one client.
        if(getIpAddress().equals(info.getIpAddress()) && timeCreated == info.timeCreated) same = true;
        
        return same;
    }
    
    public String getClientId()
    {
        return getIpAddress() + ":" + timeCreated;
    }
    
    
    public long getTimeCreated()
    {
        return timeCreated;
    }
    
    public String getIpAddress()
    {
        return ipAddress;
    }
    
    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }
    
    public int getPort()
    {
        return port;
    }
    
    public void setPort(int port)
    {
        this.port = port;
    }
    
    public String toString()
    {
        return ipAddress + ":" + port;
    }

}
