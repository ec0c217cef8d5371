package multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the turn of the line between the first two pointers. A gesture begins when the second
 * pointer goes down and ends when a pointer goes up or the touch is cancelled.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        /**
         * Returning false refuses the step: its turn is added to the next delta.
         */
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    private final OnRotateGestureListener mListener;
    private boolean mInProgress = false;
    /* angle of the line at the previous event, to add up turns past half a circle */
    private float mPrevAngle;
    /* turn since the gesture began, and at the last accepted onRotate */
    private float mCurRadian;
    private float mAcceptedRadian;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        mListener = listener;
    }

    /**
     * The angle the line between the two pointers has turned since the gesture began.
     */
    public float getRotationCurRadian() {
        return mCurRadian;
    }

    /**
     * The turn since the last onRotate that returned true.
     */
    public float getRotationRadianDelta() {
        return mCurRadian - mAcceptedRadian;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    end();
                    mPrevAngle = angle(event);
                    mCurRadian = 0;
                    mAcceptedRadian = 0;
                    mInProgress = mListener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress && event.getPointerCount() >= 2) {
                    float angle = angle(event);
                    double step = angle - mPrevAngle;
                    // atan2 jumps by a whole turn where the line crosses the negative x axis
                    if (step > Math.PI) {
                        step -= 2 * Math.PI;
                    } else if (step < -Math.PI) {
                        step += 2 * Math.PI;
                    }
                    mPrevAngle = angle;
                    mCurRadian += (float) step;
                    if (mListener.onRotate(this)) {
                        mAcceptedRadian = mCurRadian;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                end();
                break;
            default:
                break;
        }
        return mInProgress;
    }

    private void end() {
        if (mInProgress) {
            mInProgress = false;
            mListener.onRotateEnd(this);
        }
    }

    private static float angle(MotionEvent event) {
        return (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }
}
