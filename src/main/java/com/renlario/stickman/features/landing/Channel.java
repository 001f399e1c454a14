package com.renlario.stickman.features.landing;

/**
 * One entry of the video channels list. The lists are only handed between WatchFragment and the
 * channels adapters; no entry is read yet.
 */
public class Channel {
}
