/*
 * Empty event class whose type alone carries the message.
 */
package com.renlario.stickman.features.share.events;

public class NoChannelEvent
{
}
