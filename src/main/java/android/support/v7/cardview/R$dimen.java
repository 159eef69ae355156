/*
 * Constant integer resource IDs for the card's default corner radius, default elevation and compat
 * shadow inset.
 */
package android.support.v7.cardview;

public final class R$dimen {
	 public static final int cardview_compat_inset_shadow = 2131165190;
    public static final int cardview_default_elevation = 2131165191;
    public static final int cardview_default_radius = 2131165192;
}
