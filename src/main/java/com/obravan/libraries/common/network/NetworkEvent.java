package com.obravan.libraries.common.network;

/**
 * What the adapter tells its caller; it arrives in the same queue as the Messages, with the Type's name as its type.
 */
public class NetworkEvent extends Message
{
    private static final long serialVersionUID = 1L;
    
    public enum Type
    {
        CONNECTION_SUCCESSFUL, DISCONNECT_SUCCESSFUL, SERVER_GOING_DOWN, SOCKET_ERROR, CLIENT_LIMIT_EXCEEDED, INVALID_VERSION
    }
    
    public NetworkEvent(Type type)
    {
        super(type.toString());
    }
}
