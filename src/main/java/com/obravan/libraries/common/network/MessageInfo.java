/*
 * Marks serializable payloads carried in Message details; the socket filter admits every
 * implementer.
 */
package com.obravan.libraries.common.network;

import java.io.Serializable;

public interface MessageInfo extends Serializable
{
    
}
