/*
 * Checks the player's data types and services against the loaded player library:
 * GarreTixDictionary's typed slots and key order, ParameterList's int-handle pushes and reads, and
 * the setters and command codes of Service and StreamService. The @Before method loads the player
 * library before each test. StreamService calls are checked through the lines StandIn.lines
 * returns, in call order.
 */
package cn.garretix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerDataTest {
    @Before
    public void load() {
        // Runs before every test, as each test below calls into the player library.
        StandIn.loadPlayer();
    }

    @Test
    public void dictionaryHoldsTypedValuesInInsertionOrder() {
        GarreTixDictionary d = new GarreTixDictionary();
        BufferVariant bv = new BufferVariant(new byte[] { 1, 2, 3 }, 3, BufferVariantType.RawBytes);
        d.setInt32("i", 7);
        d.setFloat("f", 1.5f);
        d.setString("s", "text");
        d.setBufferVariant("b", bv);
        assertEquals(7, d.getInt32("i"));
        assertEquals(1.5f, d.getFloat("f"), 0);
        assertEquals("text", d.getString("s"));
        assertSame(bv, d.getBufferVariant("b"));
        assertTrue(d.isBufferVariant("b") && d.isFloat("f") && !d.isString("f"));

        // Setting a key again with another type replaces its slot. The int check and getter then
        // answer false and 0, and the size stays 4 instead of growing to 5.
        d.setString("i", "now a string");
        assertFalse(d.isInt32("i"));
        assertEquals(0, d.getInt32("i"));
        assertEquals("now a string", d.getString("i"));
        assertEquals(4, d.size());

        List<String> keys = new ArrayList<>();
        // The key walk is reset before the first loopNextKey and ends on null. The expected order
        // is the order in which keys were first set, and retyping "i" does not move it.
        d.loopReset();
        for (String k = d.loopNextKey(); k != null; k = d.loopNextKey()) {
            keys.add(k);
        }
        assertEquals(List.of("i", "f", "s", "b"), keys);

        // A missing key answers with its type's default: false for the checks, 0 for numbers and
        // null for objects.
        assertFalse(d.isInt32("missing"));
        assertEquals(0.0f, d.getFloat("missing"), 0);
        assertNull(d.getString("missing"));
        assertNull(d.getBufferVariant("missing"));
        // The dictionary and the buffer are released one by one, since the dictionary hands back
        // the very same buffer object (assertSame above).
        d.release();
        bv.release();
    }

    @Test
    public void parameterListReadsBackMixedPushesAndRefusesOutOfRange() {
        // create returns an int handle, and every later call names the list by it.
        int id = ParameterList.create();
        ParameterList.pushInt32(id, 5);
        ParameterList.pushFloat(id, 2.5f);
        ParameterList.pushString(id, "x");
        // The count of 2 limits the push to the first two bytes, so the read back gives {9, 8}.
        ParameterList.pushBytes(id, new byte[] { 9, 8, 7 }, 2);
        assertEquals(4, ParameterList.getNumParameters(id));
        assertEquals(5, ParameterList.getInt32(id, 0));
        assertEquals(2.5f, ParameterList.getFloat(id, 1), 0);
        assertEquals("x", ParameterList.getString(id, 2));
        assertArrayEquals(new byte[] { 9, 8 }, ParameterList.getBytes(id, 3));

        // Index 4 is past the four entries, index 0 holds an int and not a string, and -1 is
        // negative. Each of these reads answers 0 or null instead of throwing.
        assertEquals(0, ParameterList.getInt32(id, 4));
        assertNull(ParameterList.getString(id, 0));
        assertNull(ParameterList.getBytes(id, -1));
        ParameterList.release(id);
        // After release, the same handle reads as an empty list, with zero parameters and 0 from
        // any get.
        assertEquals(0, ParameterList.getNumParameters(id));
        assertEquals(0, ParameterList.getInt32(id, 0));
    }

    @Test
    public void servicesAnswerTheirCommands() {
        // The empty anonymous subclass keeps the base Service behaviour: its type starts as "" and
        // its id differs from the StreamService's.
        Service plain = new Service() {
        };
        StreamService stream = new StreamService();
        assertNotEquals(plain.getServiceId(), stream.getServiceId());
        assertEquals("", plain.getServiceType());
        plain.setServiceType("tracker");
        plain.setServiceDesc("finds images");
        assertEquals("tracker", plain.getServiceType());
        assertEquals("finds images", plain.getServiceDesc());

        stream.setCameraType(1);
        stream.setOrientation(270);
        assertEquals(1, stream.getCameraType());
        assertEquals(270, stream.getOrientation());
        stream.start();
        stream.updateFrame(new byte[16], 17, 4, 2);
        stream.stop();
        int id = stream.getServiceId();
        // Each StreamService call logs one line tagged with its id. The frame line gives the array
        // length (16), pixel format 17, the 4x2 size, and that start came first.
        assertEquals(List.of("StreamService " + id + " start",
                "StreamService " + id + " frame 16 bytes, pixelFormat 17, 4x2, running",
                "StreamService " + id + " stop"), StandIn.lines());

        GarreTixDictionary params = new GarreTixDictionary();
        GarreTixDictionary results = new GarreTixDictionary();
        // The plain service does not handle the stream-start code. The stream refuses the unknown
        // code 42, and it fails the set-camera-type code when params carries no type.
        assertFalse(plain.command(1806285, params, results)); // stream start
        assertFalse(stream.command(42, params, results));
        assertFalse(stream.command(1806292, params, results)); // set camera type without the type
        assertEquals(0, new StreamService(0L) {}.nativePtr); // a subclass makes its own native object
    }
}
