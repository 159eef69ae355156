/*
 * Constant integer resource IDs for the card's dark and light background colors and its shadow
 * start and end colors.
 */
package android.support.v7.cardview;

public final class R$color {
	 public static final int cardview_dark_background = 2131099654;
    public static final int cardview_light_background = 2131099655;
    public static final int cardview_shadow_end_color = 2131099656;
    public static final int cardview_shadow_start_color = 2131099657;
}
