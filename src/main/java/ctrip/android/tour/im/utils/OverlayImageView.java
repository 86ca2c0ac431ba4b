/*
 * An ImageView that sizes itself from an image's proportions and paints a nine-patch overlay over
 * the drawn image. onMeasure uses the size given through setImageLength first. Without it,
 * onMeasure falls back to the drawable's bitmap size, a fixed square, or the framework measure.
 * The longer side is clamped into a density-scaled range and the other side scaled in proportion.
 * onDraw renders the overlay into an offscreen bitmap the size of the view on every draw.
 */
package ctrip.android.tour.im.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ctrip.android.tour.im.R;

/**
 * ImageView带遮罩处理
 */
public class OverlayImageView extends ImageView {

    /**
     * onDraw casts the drawable from this id to NinePatchDrawable.
     */
    private int overlayResId;
    private float maxSizePx;
    private float minSizePx;
    /**
     * Size hint in pixels; zero in either dimension means no hint, so onMeasure uses the drawable
     * instead.
     */
    private float imageWidth;
    private float imageHeight;

    /**
     * Reads the overlay resource from its styleable attribute, falling back to a fixed resource id. The
     * size bounds are 180dp and 100dp in pixels, so at density 2 they are 360px and 200px.
     */
    public OverlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = getContext().obtainStyledAttributes(attrs,
                R.styleable.cttour_chat_OverlayImageView);
        this.overlayResId = ta.getResourceId(R.styleable.cttour_chat_OverlayImageView_cttour_overlay, 1677852726);
        // Recycled once the id is read, because a TypedArray must be returned after use.
        ta.recycle();
        maxSizePx = 180 * getResources().getDisplayMetrics().density;
        minSizePx = 100 * getResources().getDisplayMetrics().density;
        imageWidth = 0;
        imageHeight = 0;
    }

    /**
     * Only stores the values and does not request layout, so the hint applies from the next
     * measure pass.
     */
    public void setImageLength(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int calculatedWidth = 0;
        int calculatedHeight = 0;
        // With a hint, a wide or square image (width >= height) is clamped on width, a tall one on
        // height.
        if (imageWidth != 0 && imageHeight != 0) {
            //scale
            if (imageWidth >= imageHeight) {
                // At density 2 (max 360, min 200), a 720x480 hint gives 360x240, since 360/720*480
                // = 240.
                if (imageWidth > maxSizePx) {
                    calculatedWidth = (int) (maxSizePx + 0.5f);
                    calculatedHeight = (int) ((maxSizePx / imageWidth
                            * imageHeight) + 0.5f);
                } else if (imageWidth < minSizePx) {
                    // Small images are scaled up: 100x50 at density 2 gives 200x100.
                    calculatedWidth = (int) (minSizePx + 0.5f);
                    calculatedHeight = (int) ((minSizePx / imageWidth
                            * imageHeight) + 0.5f);
                } else {
                    // A hint already inside the range is used unchanged.
                    calculatedWidth = (int) imageWidth;
                    calculatedHeight = (int) imageHeight;
                }
            } else {
                // At density 2, a 300x900 hint gives height 360 and width 300/900*360 = 120.
                if (imageHeight > maxSizePx) {
                    calculatedHeight = (int) (maxSizePx + 0.5f);
                    calculatedWidth = (int) ((imageWidth / imageHeight
                            * maxSizePx) + 0.5f);
                } else if (imageHeight < minSizePx) {
                    calculatedHeight = (int) (minSizePx + 0.5f);
                    calculatedWidth = (int) ((imageWidth / imageHeight
                            * minSizePx) + 0.5f);
                } else {
                    calculatedWidth = (int) imageWidth;
                    calculatedHeight = (int) imageHeight;
                }
            }

            // A very thin image can round a side to 0. For 1x10000 at max 360, the width is
            // (int)(0.036+0.5) = 0, so the framework measure is used.
            if (calculatedWidth == 0 || calculatedHeight == 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                //calculate
                setMeasuredDimension(calculatedWidth, calculatedHeight);
            }
        } else {
            Drawable drawable = getDrawable();
            if (drawable == null) {
                // With no drawable but a background, the view takes a minSizePx square, truncated
                // rather than rounded; with neither, it uses the default measure.
                if (getBackground() != null) {
                    setMeasuredDimension((int) minSizePx, (int) minSizePx);//default size
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Unlike the hint path, here two separate ifs run with no in-range branch. A
                // bitmap already inside the bounds leaves both sizes at 0 and falls back to the
                // framework measure.
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
                    float bitmapWidth = bmp.getWidth();
                    float bitmapHeight = bmp.getHeight();
                    //scale
                    if (bitmapWidth >= bitmapHeight) {
                        if (bitmapWidth > maxSizePx) {
                            calculatedWidth = (int) (maxSizePx + 0.5f);
                            calculatedHeight = (int) ((maxSizePx / bitmapWidth
                                    * bitmapHeight) + 0.5f);
                        }
                        if (bitmapWidth < minSizePx) {
                            calculatedWidth = (int) (minSizePx + 0.5f);
                            calculatedHeight = (int) ((minSizePx / bitmapWidth
                                    * bitmapHeight) + 0.5f);
                        }
                    } else {
                        if (bitmapHeight > maxSizePx) {
                            calculatedHeight = (int) (maxSizePx + 0.5f);
                            calculatedWidth = (int) (bitmapWidth / bitmapHeight
                                    * maxSizePx + 0.5f);
                        }
                        if (bitmapHeight < minSizePx) {
                            calculatedHeight = (int) (minSizePx + 0.5f);
                            calculatedWidth = (int) ((bitmapWidth / bitmapHeight
                                    * minSizePx) + 0.5f);
                        }
                    }

                    if (calculatedWidth == 0 || calculatedHeight == 0) {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    } else {
                        //calculate
                        setMeasuredDimension(calculatedWidth, calculatedHeight);
                    }
                } else if (drawable instanceof NinePatchDrawable) {
                    // Nine-patch drawables always get a fixed 100dp square, rounded to the nearest
                    // pixel.
                    int size = (int) (100 * getResources().getDisplayMetrics().density
                            + 0.5f);
                    setMeasuredDimension(size, size);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the overlay lands on top of it across the full view bounds.
        // overlayResId must resolve to a NinePatchDrawable or the cast throws. postScale(1, 1)
        // leaves the identity matrix unchanged.
        super.onDraw(canvas);
        // Skipped until the view has a nonzero size, since createBitmap rejects zero dimensions.
        if (getWidth() != 0 && getHeight() != 0) {
            Paint paint = new Paint();
            // ARGB_4444 keeps an alpha channel, so the transparent parts of the nine-patch let the
            // image below show through.
            Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(),
                    Bitmap.Config.ARGB_4444);
            Canvas c = new Canvas(bmp);
            NinePatchDrawable drawable = (NinePatchDrawable) getResources()
                    .getDrawable(overlayResId);
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(c);
            Matrix matrix = new Matrix();
            matrix.postScale(1, 1);
            canvas.drawBitmap(bmp, matrix, paint);
        }
    }
}
