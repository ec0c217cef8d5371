/*
 * Drives PlayerView inside a Robolectric activity and checks what reaches the player library
 * through its logged lines and through callbacks. It covers surface setup and EGL config, frame
 * pacing, snapshots, touch and two-finger gestures, package loading, services, post-render nodes,
 * message clients and disposal on detach. Most tests attach the view with show, then wait on
 * frame, await or sync before reading lines, because the view's work lands in the log later.
 */
package cn.garretix;

import static cn.garretix.StandIn.await;
import static cn.garretix.StandIn.frame;
import static cn.garretix.StandIn.lines;
import static cn.garretix.StandIn.show;
import static multitouch.GestureDetectorsTest.POINTER_1_DOWN;
import static multitouch.GestureDetectorsTest.POINTER_1_UP;
import static multitouch.GestureDetectorsTest.event;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    private Activity activity;

    @Before
    public void start() {
        // The player library is loaded before each test, and the bare activity gives every
        // PlayerView its context.
        StandIn.loadPlayer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void viewDrawsAndItsConfigFollowsTheOptions() {
        PlayerView view = show(activity, new PlayerView(activity));
        // Waiting for a frame through runOnLoaded makes sure the surface exists before pause and
        // resume are called.
        frame(view::runOnLoaded);
        view.onPause();
        view.onResume();
        // Expected order: attach, surface creation, route-center hookup, surface change, then the
        // pause and resume called here.
        assertEquals(List.of("PlayerView attached", "PlayerView surface created 1080x1920", "RouteCenter delivers to its view",
                "PlayerView surface changed 1080x1920", "PlayerView pause", "PlayerView resume"), lines());
        assertArrayEquals(new int[] { 4, 0 }, StandIn.config(view)); // MSAA, no alpha

        // PlayerViewOption is an inner class, so it is built through an existing view. Turning
        // MSAA off and transparency on should give 0 samples and 8 alpha bits.
        PlayerView.PlayerViewOption option = view.new PlayerViewOption();
        option.enableMSAA = false;
        option.enableTransparent = true;
        PlayerView plain = show(activity, new PlayerView(activity, option));
        frame(plain::runOnLoaded);
        assertArrayEquals(new int[] { 0, 8 }, StandIn.config(plain));
    }

    @Test
    public void setFpsPacesFrames() {
        PlayerView capped = new PlayerView(activity);
        // The cap is set before the view is shown. By the time the free view reaches 40 frames,
        // the capped view at 10 fps must have rendered under a third of that count.
        capped.setFPS(10);
        show(activity, capped);
        PlayerView free = show(activity, new PlayerView(activity));
        StandIn.Frames cappedFrames = new StandIn.Frames(), freeFrames = new StandIn.Frames();
        capped.addPostRenderNode(cappedFrames);
        free.addPostRenderNode(freeFrames);
        await(() -> freeFrames.count.get() >= 40);
        assertTrue(cappedFrames.count.get() * 3 < freeFrames.count.get());
    }

    @Test
    public void snapShotGivesBitmapOfViewSizeAndIsDroppedOnResume() {
        PlayerView view = new PlayerView(activity);
        List<Bitmap> shots = new ArrayList<>();
        PlayerView.AsyncCallback<Bitmap> callback = new PlayerView.AsyncCallback<Bitmap>() {
            public void onSuccess(Bitmap result) { shots.add(result); }
            public void onFail(Throwable error) { fail(error.toString()); }
        };
        // This request comes before the view has a surface, and onResume drops it, so no bitmap
        // arrives even after a frame is drawn.
        view.snapShot(callback);
        StandIn.sync(view);
        view.onResume();
        show(activity, view);
        frame(view::runOnLoaded);
        assertTrue(shots.isEmpty());
        // Only this request, made while the view draws, yields a bitmap, and exactly one, sized
        // like the 1080x1920 surface.
        view.snapShot(callback);
        await(() -> !shots.isEmpty());
        assertEquals(1, shots.size());
        assertEquals(1080, shots.get(0).getWidth());
        assertEquals(1920, shots.get(0).getHeight());
    }

    @Test
    public void touchesReachTheEngineNormalised() {
        PlayerView view = show(activity, new PlayerView(activity));
        // Positions are divided by the view size: 540 / 1080 = 0.5 and 480 / 1920 = 0.25, as in
        // the down line.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 480, 0));
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 108, 192, 0);
        // With the batch, the event holds two samples. The engine gets a single move from the
        // historical (108 / 1080, 192 / 1920) = (0.1, 0.1) to the current (0.2, 0.2).
        move.addBatch(20, 216, 384, 1, 1, 0);
        view.dispatchTouchEvent(move);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 216, 384, 0));
        // A cancel carries no position, and its line has none.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        StandIn.sync(view);
        assertEquals(List.of("PlayerView touch down 0 at 0.500, 0.250 pressure 1.000",
                "PlayerView touch move: 0 (0.200, 0.200) from (0.100, 0.100) pressure 1.000",
                "PlayerView touch up 0 at 0.200, 0.200 pressure 1.000", "PlayerView touch cancel"), lines("PlayerView touch"));
    }

    @Test
    public void twoFingersPinchTurnAndPan() {
        PlayerView view = show(activity, new PlayerView(activity));
        // c and s place the two fingers 600 px apart on a line turned 0.3 radians about the point
        // (648, 960).
        float c = 300 * (float) Math.cos(0.3), s = 300 * (float) Math.sin(0.3);
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 400, 960));
        // The second finger goes down 280 px from the first, with its midpoint at (540, 960),
        // which normalises to (0.5, 0.5).
        view.dispatchTouchEvent(event(POINTER_1_DOWN, 400, 960, 680, 960));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 300, 960, 780, 960));
        // Going from 480 to 600 px apart is a factor of 600 / 480 = 1.25, the second pinch line.
        // The midpoint moves from 540 to 648, and 648 / 1080 gives 0.6.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 348, 960, 948, 960));
        // The span and midpoint stay the same and only the line turns, by 0.3 radians. This gives
        // a pan that stays at (0.6, 0.5) and a rotate of 0.300.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 648 - c, 960 - s, 648 + c, 960 + s));
        view.dispatchTouchEvent(event(POINTER_1_UP, 648 - c, 960 - s, 648 + c, 960 + s));
        StandIn.sync(view);
        // Pinch and pan lines share the prefix "PlayerView p", and rotate lines are appended after
        // them. The check therefore fixes the order only within each group.
        List<String> gestures = lines("PlayerView p");
        gestures.addAll(lines("PlayerView rotate"));
        assertEquals(List.of("PlayerView pinch 1.000", "PlayerView pan 2 fingers (0.500, 0.500) from (0.500, 0.500)",
                "PlayerView pinch 1.250", "PlayerView pan 2 fingers (0.600, 0.500) from (0.500, 0.500)",
                "PlayerView pan 2 fingers (0.600, 0.500) from (0.600, 0.500)", "PlayerView rotate 0.300"), gestures);
    }

    @Test
    public void packagesLoadThroughTheFileSystem() {
        PlayerView view = new PlayerView(activity);
        // Only pkg.zip exists, and paths map under /data/. One load succeeds with its absolute
        // path, and the other reports not found.
        view.setFileSystem(new IFileSystem() {
            public boolean fileExist(String path) { return path.equals("pkg.zip"); }
            public String convertUserToAbsolute(String path) { return "/data/" + path; }
        });
        show(activity, view);
        List<Boolean> finishedOnUiThread = new ArrayList<>();
        // Each finish callback records whether it ran on the main looper. Both loads, found or
        // not, must call it exactly once there.
        PlayerView.OnLoadPackageFinish onFinish = () -> finishedOnUiThread.add(Looper.myLooper() == Looper.getMainLooper());
        view.loadPackage("pkg.zip", onFinish);
        view.loadPackage("none.zip", onFinish);
        view.unloadPackage("pkg.zip");
        await(() -> lines("PlayerView package unloaded").size() == 1);
        assertEquals(List.of(true, true), finishedOnUiThread);
        assertEquals(List.of("PlayerView package loaded: pkg.zip at /data/pkg.zip", "PlayerView package not found: none.zip",
                "PlayerView package unloaded: pkg.zip"), lines("PlayerView package"));
    }

    @Test
    public void servicesRegisterWithTheViewAfterAFrame() {
        PlayerView view = show(activity, new PlayerView(activity));
        StreamService service = new StreamService();
        service.setServiceType("camera");
        // Register and unregister are called back to back. Both are logged with the service id and
        // the type set before registering.
        view.registerService(service);
        view.unregisterService(service);
        await(() -> lines("PlayerView service").size() == 2);
        int id = service.getServiceId();
        assertEquals(List.of("PlayerView service registered: id " + id + " type camera",
                "PlayerView service unregistered: id " + id + " type camera"), lines("PlayerView service"));
    }

    @Test
    public void postRenderNodeRendersEachFrameUntilRemoved() {
        PlayerView view = show(activity, new PlayerView(activity));
        StandIn.Frames node = new StandIn.Frames();
        // The node renders on every frame until removed. One frame after removal lets the removal
        // take effect, and the next two frames must leave its count unchanged.
        view.addPostRenderNode(node);
        await(() -> node.count.get() >= 3);
        view.removePostRenderNode(node);
        frame(view::runOnLoaded);
        int rendered = node.count.get();
        frame(view::runOnLoaded);
        frame(view::runOnLoaded);
        assertEquals(rendered, node.count.get());

        // Removing a node that was never added logs "RenderNode not registered" under the GarreTix
        // tag instead of throwing.
        view.removePostRenderNode(new StandIn.Frames());
        frame(view::runOnLoaded);
        assertTrue(ShadowLog.getLogsForTag("GarreTix").stream().anyMatch(item -> item.msg.equals("RenderNode not registered")));

        view.removePostRenderNode(node); // removed twice, then the surface is made anew
        frame(view::runOnLoaded);
        ((ViewGroup) view.getParent()).removeView(view);
        // Re-attaching the same view creates a second surface, and the removed node still renders
        // nothing on it.
        show(activity, view);
        frame(view::runOnLoaded);
        assertEquals(2, lines("PlayerView surface created").size());
        assertEquals(rendered, node.count.get());
    }

    @Test
    public void messageClientsExchangeMessages() {
        PlayerView view = show(activity, new PlayerView(activity));
        // MessageClient.create is only tried once getRouteCenter returns non-null.
        await(() -> view.getRouteCenter() != null);
        List<String> received = new ArrayList<>();
        MessageClient a = MessageClient.create(view, "a", (from, message) -> fail());
        MessageClient.create(view, "b", (from, message) -> received.add(from + " " + message.getId() + " "
                + message.getBody().getString("text") + " " + (Looper.myLooper() == Looper.getMainLooper())));
        // create returns null for a null handler and for a name already taken, here "a".
        assertNull(MessageClient.create(view, "c", null));
        assertNull(MessageClient.create(view, "a", (from, message) -> fail()));

        GarreTixDictionary body = new GarreTixDictionary();
        body.setString("text", "hi");
        a.setDest("b");
        // send returns true at once. The handler for "b" runs later, on the main looper, with the
        // sender's name, the id 5 and the body.
        assertTrue(a.send(new Message(5, body)));
        await(() -> !received.isEmpty());
        assertEquals(List.of("a 5 hi true"), received);
        a.setDest("nobody");
        // A destination with no client behind it, and a released sender, both make send return
        // false.
        assertFalse(a.send(new Message(6, body)));
        a.setDest("b");
        a.release();
        assertFalse(a.send(new Message(7, body)));
    }

    @Test
    public void detachDisposesUnlessManual() {
        PlayerView manual = show(activity, new PlayerView(activity));
        PlayerView auto = show(activity, new PlayerView(activity));
        // Manual dispose is set after attaching and before detaching. It keeps the route center
        // alive on detach and logs no detach line.
        manual.setManualDispose(true);
        await(() -> manual.getRouteCenter() != null && auto.getRouteCenter() != null);
        ((ViewGroup) manual.getParent()).removeView(manual);
        assertNotNull(manual.getRouteCenter());
        assertEquals(List.of(), lines("PlayerView detached"));

        ((ViewGroup) auto.getParent()).removeView(auto);
        assertNull(auto.getRouteCenter());
        List<String> lines = lines();
        // With automatic dispose, detaching stops route delivery before logging the detach, and
        // getRouteCenter is null right after removeView returns.
        assertEquals(List.of("RouteCenter delivery stopped", "PlayerView detached"), lines.subList(lines.size() - 2, lines.size()));

        // Attaching the disposed view again builds a new route center, and the second detach
        // disposes that one too.
        show(activity, auto);
        await(() -> auto.getRouteCenter() != null);
        ((ViewGroup) auto.getParent()).removeView(auto);
        assertNull(auto.getRouteCenter());
        assertEquals(2, lines("PlayerView detached").size());
    }
}
