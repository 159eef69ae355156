/*
 * Constant integer resource IDs for the base card style and its dark and light variants.
 */
package android.support.v7.cardview;

public final class R$style {
	public static final int CardView = 2131361798;
    public static final int CardView_Dark = 2131361799;
    public static final int CardView_Light = 2131361800;
}
