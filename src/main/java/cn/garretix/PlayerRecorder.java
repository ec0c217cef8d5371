/*
 * Wraps a native recorder handle that is built from a Scene and a Configuration of integer
 * settings. The native methods then drive that handle. dispose passes its release to the Scene's
 * GL thread, where the handle is destroyed and then set to zero.
 */
package cn.garretix;

public class PlayerRecorder {
    public static class Configuration {
        public String Identifier;
        public String OutputFilePath;
        public int Profile = 16;
        public int VideoSize = 16;
        public int VideoBitRate = 2500000;
        public int ChannelCount = 1;
        public int AudioSampleRate = 44100;
        public int AudioBitrate = 96000;
        public int VideoOrientation = 0;
        public int ZoomMode = 0;
    }

    /**
     * Holds the value returned by createRecorder. dispose resets it to 0 once dtor has run.
     */
    private long cdata_;
    private Scene s;
    PlayerRecorder(Scene s, PlayerRecorder.Configuration conf) {
        this.s = s;
        cdata_ = createRecorder(s, conf);
    }

    /**
     * Release is queued rather than done at once: dtor runs later on the GL thread, and cdata_
     * becomes 0 only after dtor returns.
     */
    public void dispose(){
        s.queueEvent(new Runnable() {
            @Override
            public void run() {
                dtor();
                cdata_ = 0;
            }
        });
    }

    private static native long createRecorder(Scene s, PlayerRecorder.Configuration conf);
    private native void dtor();
    public static native boolean isAvailable();
    public native void requestPermissions(FunctorOfVoidFromPermissionStatusAndString callback);
    public native boolean open(FunctorOfVoidFromRecordStatusAndString callback);
    public native void start();
    public native void stop();
    public native void close();
}
