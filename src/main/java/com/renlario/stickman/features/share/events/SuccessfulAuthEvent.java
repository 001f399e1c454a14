/*
 * Event payload carrying the token from an authentication that succeeded.
 */
package com.renlario.stickman.features.share.events;

public class SuccessfulAuthEvent
{
    public String token;

    public SuccessfulAuthEvent (String token)
    {
        this.token = token;
    }
}
