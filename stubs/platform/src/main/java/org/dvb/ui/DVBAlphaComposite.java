// Stand-in for the Blu-ray player's BD-J platform: only what the boot xlet calls.
package org.dvb.ui;

/**
 * Porter-Duff rules, numbered as java.awt.AlphaComposite numbers them.
 */
public final class DVBAlphaComposite {

    public static final int CLEAR = 1;

    public static final DVBAlphaComposite Clear = new DVBAlphaComposite(CLEAR, 1.0f);

    private final int f_Rule;

    private final float f_Alpha;

    private DVBAlphaComposite(int rule, float alpha) {
        f_Rule = rule;
        f_Alpha = alpha;
    }

    public int getRule() {
        return f_Rule;
    }

    public float getAlpha() {
        return f_Alpha;
    }
}
