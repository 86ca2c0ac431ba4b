package ctrip.android.tour.util.image;

/**
 * How a round image is drawn: corner radius and border, in pixels.
 */
public class CTTourRoundParams {

    final float cornerRadius;
    final float borderWidth;
    final int borderColor;

    public CTTourRoundParams(float cornerRadius, float borderWidth, int borderColor) {
        this.cornerRadius = cornerRadius;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }
}
