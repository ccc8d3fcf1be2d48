/*
 * Supplies a BootstrapBrand whose colours are resolved once from resources in the constructor, so
 * every colour getter returns a stored int and ignores the Context it is given.
 */
package belsavo.belsavo;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.beardedhen.androidbootstrap.api.attributes.BootstrapBrand;

/**
 * The search button's colours: white text on a dark fill, a darker fill while pressed and a light
 * one with grey text while disabled.
 */
public class CustomBootstrapStyle implements BootstrapBrand {
    /**
     * Each state's edge uses that state's fill colour, so no separate edge colours are kept.
     */
    private final int fill;
    private final int activeFill;
    private final int disabledFill;
    private final int text;
    private final int disabledText;

    /**
     * Resolves each colour resource to a colour int here; the context is only needed at
     * construction.
     */
    public CustomBootstrapStyle(Context context) {
        fill = ContextCompat.getColor(context, R.color.brand_fill);
        activeFill = ContextCompat.getColor(context, R.color.brand_active_fill);
        disabledFill = ContextCompat.getColor(context, R.color.brand_disabled_fill);
        text = ContextCompat.getColor(context, R.color.brand_text);
        disabledText = ContextCompat.getColor(context, R.color.brand_disabled_text);
    }

    @Override
    public int defaultFill(Context context) {
        return fill;
    }

    @Override
    public int defaultEdge(Context context) {
        return fill;
    }

    @Override
    public int defaultTextColor(Context context) {
        return text;
    }

    @Override
    public int activeFill(Context context) {
        return activeFill;
    }

    @Override
    public int activeEdge(Context context) {
        return activeFill;
    }

    /**
     * Pressed text keeps the default text colour; only the fill changes.
     */
    @Override
    public int activeTextColor(Context context) {
        return text;
    }

    @Override
    public int disabledFill(Context context) {
        return disabledFill;
    }

    @Override
    public int disabledEdge(Context context) {
        return disabledFill;
    }

    @Override
    public int disabledTextColor(Context context) {
        return disabledText;
    }

    /**
     * Unlike the other getters this returns the colour resource id, not a resolved colour int.
     */
    @Override
    public int getColor() {
        return R.color.brand_fill;
    }
}
