/*
 * Event payload pairing the exception from a failed authentication with the token that was used.
 */
package com.renlario.stickman.features.share.events;

public class FailedAuthEvent
{
    public Exception exception;
    public String token;

    public FailedAuthEvent (Exception exception, String token)
    {

        this.exception = exception;
        this.token = token;
    }
}
