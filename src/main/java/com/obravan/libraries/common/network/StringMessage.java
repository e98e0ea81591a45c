/*
 * MessageInfo payload holding one string; readers cast getDetails() to it and call getText().
 */
package com.obravan.libraries.common.network;

public class StringMessage implements MessageInfo
{
    private static final long serialVersionUID = 1L;
    
    private String text;
    
    public StringMessage(String text)
    {
        this.text = text;
    }
    
    public String getText()
    {
        return text;
    }
}
