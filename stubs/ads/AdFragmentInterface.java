// Stand-in for ads.AdFragmentInterface (the ad library's banner-fragment type); written from its
// caller SimplePreviewAdsFragment. No ad is ever loaded; the type only marks a banner fragment.
package ads;

/**
 * Marks a fragment that holds a banner ad. SimplePreviewAdsFragment casts the banner fragment it
 * adds (com.renlario.stickman.SquareBanner) to this type; the fragment shows and loads nothing.
 */
public interface AdFragmentInterface {
}
