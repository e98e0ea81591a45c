/*
 * Carries one protocol event as a serialized object: a type string, an optional MessageInfo
 * payload, the sender's ClientInfo and at most one routing form. Recipients go either in a
 * ClientInfo list or in a single string; the version field is filled only by the handshake
 * constructor.
 */
package com.obravan.libraries.common.network;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Message implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private ClientInfo clientInfo;
    private MessageInfo details;
    private String type;
    /**
     * Null unless a destination constructor set it; getDestinations hands out this list itself.
     */
    private List<ClientInfo> destinations;
    /**
     * Set only by the string-destination constructor; the list stays null then.
     */
    private String destinationStr;
    private String version;
    
    public Message(String type)
    {
        super();
        this.type = type;
    }
    
    public Message(String type, MessageInfo details)
    {
        super();
        this.type = type;
        this.details = details;
    }
    
    public Message(String type, MessageInfo details, ClientInfo clientInfo)
    {
        super();
        this.type = type;
        this.details = details;
        this.clientInfo = clientInfo;
    }
    
    public Message(String type, MessageInfo details, ClientInfo clientInfo, ClientInfo destination)
    {
        super();
        this.type = type;
        this.details = details;
        this.clientInfo = clientInfo;
        destinations = new ArrayList<ClientInfo>();
        // A single recipient is stored as a one-element list.
        destinations.add(destination);
    }
    
    public Message(String type, MessageInfo details, ClientInfo clientInfo, String destinationStr)
    {
        super();
        this.type = type;
        this.details = details;
        this.clientInfo = clientInfo;
        this.destinationStr = destinationStr;
    }

    public Message(String type, MessageInfo details, ClientInfo clientInfo, List<ClientInfo> destinations)
    {
        super();
        this.type = type;
        this.details = details;
        this.clientInfo = clientInfo;
        this.destinations = new ArrayList<ClientInfo>();
        
        // Copies the caller's list so later changes to it do not alter the message; a null list
        // throws NullPointerException.
        for(ClientInfo info : destinations) this.destinations.add(info);
    }
    
    public Message(String type, ClientInfo clientInfo, String version)
    {
        super();
        this.type = type;
        this.version = version;
        this.clientInfo = clientInfo;
    }
    
    public String getVersion()
    {
        return version;
    }
    
    public MessageInfo getDetails()
    {
        return details;
    }
    
    public String getType()
    {
        return type;
    }
    
    public ClientInfo getClientInfo()
    {
        return clientInfo;
    }
    
    public List<ClientInfo> getDestinations()
    {
        return destinations;
    }
    
    public String getDestinationStr()
    {
        return destinationStr;
    }
}
