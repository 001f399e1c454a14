/*
 * Interstitial callback that inherits all behaviour from EmptyInterstitialCallback and overrides
 * none of it.
 */
package com.renlario.stickman;

import com.lansatro.commons.utils.EmptyInterstitialCallback;

public class InterstitialCallback extends EmptyInterstitialCallback {
}
