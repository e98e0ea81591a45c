/*
 * Message type names a client sends the server, compared via toString().
 */
package com.obravan.libraries.common.network;

public enum InternalClientToServerEvent
{
    NEW_CONNECTION, END_CONNECTION, NEW_MESSAGE
}
