package cn.garretix;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

import cn.garretix.engine.GarreTixPlayer;

/** Loads the engine stand-ins through the project's own loader and reads what they logged. */
public class StandIn {
    public static final String DIR = System.getProperty("garretix.stubs.dir");

    public static void loadPlayer() {
        GarreTixPlayer.loadLibraries(DIR);
    }

    public static List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GarreTixStandIn")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
