package com.lansatro.events;

/**
 * Posted on the EventBus once a rewarded ad is ready to be shown.
 */
public class RewardedAdLoadedEvent {
}
