package multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the mean position of the pointers: a gesture begins when a pointer goes down, moves
 * with each move event and ends when a pointer goes up or the touch is cancelled.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    private final OnMoveGestureListener mListener;
    private boolean mInProgress = false;
    private int mFingerNumber = 0;
    private float mFocusX;
    private float mFocusY;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        mListener = listener;
    }

    public int getFingerNumber() {
        return mFingerNumber;
    }

    /**
     * The mean pointer position, in pixels.
     */
    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A new pointer moves the focus at once, so the gesture starts again from there.
                end(event);
                update(event);
                mInProgress = mListener.onMoveBegin(this);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress) {
                    update(event);
                    mListener.onMove(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                end(event);
                break;
            default:
                break;
        }
        return mInProgress;
    }

    private void end(MotionEvent event) {
        if (mInProgress) {
            mInProgress = false;
            update(event);
            mListener.onMoveEnd(this);
        }
    }

    private void update(MotionEvent event) {
        int count = event.getPointerCount();
        float x = 0, y = 0;
        for (int p = 0; p < count; p++) {
            x += event.getX(p);
            y += event.getY(p);
        }
        mFingerNumber = count;
        mFocusX = x / count;
        mFocusY = y / count;
    }
}
