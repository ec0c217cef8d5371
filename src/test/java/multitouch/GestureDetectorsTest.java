/*
 * Drives RotateGestureDetector and MoveGestureDetector with hand-built MotionEvents and records
 * each listener callback as a string, so a test can assert the exact begin, update and end
 * sequence. The rotation tests keep pointer 0 at the origin and put pointer 1 on a circle of
 * radius 100, so the angle of pointer 1 is the rotation.
 */
package multitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GestureDetectorsTest {

    /** A two-pointer event, or a one-pointer event with x1 and y1 absent. */
    public static MotionEvent event(int action, float... xy) {
        // Pointer p takes xy[2p] and xy[2p+1] as its coordinates and p as its id; an odd trailing
        // value is dropped by the integer division.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int p = 0; p < n; p++) {
            props[p] = new MotionEvent.PointerProperties();
            props[p].id = p;
            coords[p] = new MotionEvent.PointerCoords();
            coords[p].x = xy[2 * p];
            coords[p].y = xy[2 * p + 1];
            coords[p].pressure = 1;
        }
        // Both times, the meta state, the button state, the device, the edge flags, the source and
        // the flags are zero, and both precisions are 1.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The pointer index sits in the bits above ACTION_POINTER_INDEX_SHIFT, so with index 1 this is
     * 5 | (1 << 8) = 261, and POINTER_1_UP is 6 | 256 = 262.
     */
    public static final int POINTER_1_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    public static final int POINTER_1_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void rotateBeginsOnSecondPointerAndRefusedTurnAccumulates() {
        final List<String> calls = new ArrayList<>();
        RotateGestureDetector d = new RotateGestureDetector(null, new RotateGestureDetector.OnRotateGestureListener() {
            public boolean onRotate(RotateGestureDetector g) {
                calls.add(String.format("rotate %.3f %.3f", g.getRotationCurRadian(), g.getRotationRadianDelta()));
                // Returning false for a delta under 0.05 rad refuses the step, so the detector
                // keeps its previous reference angle.
                return Math.abs(g.getRotationRadianDelta()) >= 0.05;
            }
            public boolean onRotateBegin(RotateGestureDetector g) { calls.add("begin"); return true; }
            public void onRotateEnd(RotateGestureDetector g) { calls.add("end"); }
        });
        // A move that comes before a second pointer is not handled, so no gesture starts.
        assertFalse(d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, 100, 0)));
        d.onTouchEvent(event(POINTER_1_DOWN, 0, 0, 100, 0));
        // 0.03 rad is refused, so the next step of 0.03 gives a delta of 0.06
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, 100 * (float) Math.cos(0.03), 100 * (float) Math.sin(0.03)));
        // Measured against the unchanged reference of 0, this step is 0.06, so it is accepted and
        // 0.06 becomes the new reference.
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, 100 * (float) Math.cos(0.06), 100 * (float) Math.sin(0.06)));
        // The delta is 0.16 - 0.06 = 0.10, taken from the last accepted reference.
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, 100 * (float) Math.cos(0.16), 100 * (float) Math.sin(0.16)));
        d.onTouchEvent(event(POINTER_1_UP, 0, 0, 100, 0));
        // A move after the gesture has ended reaches no callback.
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, 0, 100));
        assertEquals(List.of("begin", "rotate 0.030 0.030", "rotate 0.060 0.060", "rotate 0.160 0.100", "end"), calls);
    }

    @Test
    public void rotateCountsTurnsAcrossHalfCircleAndEndsOnCancel() {
        final List<String> calls = new ArrayList<>();
        RotateGestureDetector d = new RotateGestureDetector(null, new RotateGestureDetector.OnRotateGestureListener() {
            public boolean onRotate(RotateGestureDetector g) {
                calls.add(String.format("rotate %.3f", g.getRotationCurRadian()));
                return true;
            }
            public boolean onRotateBegin(RotateGestureDetector g) { return true; }
            public void onRotateEnd(RotateGestureDetector g) { calls.add("end"); }
        });
        // the line points left, then turns by 0.2 rad across the negative x axis
        d.onTouchEvent(event(POINTER_1_DOWN, 0, 0, -100 * (float) Math.cos(0.1), 100 * (float) Math.sin(0.1)));
        // Pointer 1 goes from angle pi - 0.1 to -(pi - 0.1). A plain difference of the two angles
        // would be about -2pi + 0.2, but the expected 0.200 shows the turn is wrapped to the short
        // way round.
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0, -100 * (float) Math.cos(0.1), -100 * (float) Math.sin(0.1)));
        // Cancel ends the gesture even though all of its coordinates are zero.
        d.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 0, 0, 0, 0));
        assertEquals(List.of("rotate 0.200", "end"), calls);
    }

    @Test
    public void moveReportsFocusAndFingerNumberFromBeginToEnd() {
        final List<String> calls = new ArrayList<>();
        MoveGestureDetector d = new MoveGestureDetector(null, new MoveGestureDetector.OnMoveGestureListener() {
            public boolean onMove(MoveGestureDetector g) { return log("move", g); }
            public boolean onMoveBegin(MoveGestureDetector g) { return log("begin", g); }
            public void onMoveEnd(MoveGestureDetector g) { log("end", g); }
            boolean log(String what, MoveGestureDetector g) {
                // The focus is the mean of the pointers; for the first event that is (100 + 300) /
                // 2 = 200 and (200 + 400) / 2 = 300.
                calls.add(what + " " + g.getFingerNumber() + " " + g.getFocusX() + " " + g.getFocusY());
                return true;
            }
        });
        d.onTouchEvent(event(POINTER_1_DOWN, 100, 200, 300, 400));
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 110, 220, 310, 420));
        // The end callback still reports two fingers and the last focus, 210 and 320, even though
        // pointer 1 is being lifted.
        d.onTouchEvent(event(POINTER_1_UP, 110, 220, 310, 420));
        // A one-pointer move after the end produces no callback.
        d.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 0));
        assertEquals(List.of("begin 2 200.0 300.0", "move 2 210.0 320.0", "end 2 210.0 320.0"), calls);
    }
}
