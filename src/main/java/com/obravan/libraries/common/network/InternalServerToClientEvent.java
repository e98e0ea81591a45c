/*
 * Message type names the server sends clients; PING also travels client-to-server.
 */
package com.obravan.libraries.common.network;

public enum InternalServerToClientEvent
{
    NEW_MESSAGE, END_SERVER_CONNECTION, SOCKET_ERROR, CLIENT_LIMIT_EXCEEDED, INVALID_VERSION, CONNECTION_ACCEPTED, PING
}
