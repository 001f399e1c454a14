package com.lansatro.events;

/**
 * Posted on the EventBus when the user has watched a rewarded ad to the end.
 */
public class RewardedAdFinishedEvent {
}
