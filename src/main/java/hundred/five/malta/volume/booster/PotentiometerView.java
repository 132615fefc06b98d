package hundred.five.malta.volume.booster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Rotary dial image. angle is in degrees, from -137 (minimum) through 0 (centre) to 137 (maximum).
 * Drags move it in fixed 3 degree steps, whatever the drag speed.
 */
public class PotentiometerView extends ImageView {
    private BoostListener listener;
    private float angle = 0;
    private float lastTouchAngle = 0;
    private boolean touching = false;

    public PotentiometerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    /**
     * Angle of the touch point around the view centre, in degrees from 0 to 360. Because y grows
     * downward, it runs clockwise from the positive x axis.
     */
    private float angleAt(float x, float y) {
        final float px = x - (float) getWidth() / 2;
        final float py = y - (float) getHeight() / 2;
        final float l = (float) Math.sqrt(px * px + py * py);
        // 57.29578 converts radians to degrees.
        final float a = (float) Math.atan2(py / l, px / l) * 57.29578F;
        // atan2 returns -180 to 180; negative values are shifted into 0 to 360.
        return a < 0 ? a + 360 : a;
    }

    /**
     * Examples: -137 gives 0, 0 gives 500, and 137 gives 1000.
     */
    private void notifyListener(float a) {
        if (null != listener) {
            // 137 is the maximum degrees the potentiometer rotates, boost in range 0 - 1000
            int boost = (int) ((a + 137) * 3.65F);
            listener.onBoostChanged(boost);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupTouchListener() {
        setImageResource(R.drawable.pointer);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final float x = ev.getX(0);
                final float y = ev.getY(0);
                final float a = angleAt(x, y);

                switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        lastTouchAngle = a;
                        // While touching is true, MainActivity ignores system volume callbacks.
                        touching = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        touching = false;
                        // Report the final angle on release, so the listener gets the settled
                        // value.
                        notifyListener(angle);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        touching = false;
                        notifyListener(angle);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Only the sign of the movement counts, taken the short way round so a
                        // drag across the 0/360 seam keeps its direction; no movement, no step. A
                        // step that would pass ±137 is dropped rather than clamped.
                        float deltaA = a - lastTouchAngle;
                        lastTouchAngle = a;
                        if (deltaA > 180) deltaA -= 360;
                        if (deltaA < -180) deltaA += 360;
                        if (0 == deltaA) break;
                        int direction = deltaA > 0 ? 1 : -1;
                        final float newAngle = angle + direction * 3;
                        if (-137 <= newAngle && 137 >= newAngle) {
                            angle = newAngle;
                            invalidate();
                            notifyListener(angle);
                        }
                        break;
                }

                return true;
            }
        });
    }

    public boolean isTouching() {
        return touching;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotate around the centre before the image draws, so the pointer shows the angle.
        canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * listener is called when the boost need to be changed because the user touched
     * the potentiometer and changed the potentiometer location
     */
    public void setPotentiometerListener(BoostListener boostListener) {
        this.listener = boostListener;
    }

    /**
     * pos is a value in the range 0 - 1000, this method makes the potentiometer
     * change its location accordingly (0 - min, 1000 - max boost)
     */
    public void setProgress(int pos) {
        // Inverse of the mapping in notifyListener: 0 gives -137, 500 gives about 0, and 1000
        // gives 137.
        angle = (float) pos / 3.65F - 137;
        invalidate();
    }

    public interface BoostListener {
        void onBoostChanged(int boost);
    }
}
