/*
 * Checks that PropertyCodec turns a map of mixed values into stored text and back, widening
 * numbers, that a PropertyContainer rebuilt from the result survives Record packing unchanged, and
 * that objects of other types are refused.
 */
package com.dortaro.moca.utils;

import android.app.Application;

import com.dortaro.moca.cloud.Record;
import com.dortaro.moca.core.PropertyContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PropertyCodecTest {

    @Test
    @SuppressWarnings("unchecked")
    public void valuesRoundTripThroughStoredTextAndRecords() throws Exception {
        PropertyContainer tag = new PropertyContainer();
        tag.setProperty("weight", 2.5);
        // LinkedHashMap keeps insertion order; the map holds one of each supported kind, a null
        // value and a nested map included.
        Map<String, Object> in = new LinkedHashMap<String, Object>();
        in.put("int", 7);
        // 1L << 40 is 1,099,511,627,776, beyond int range, so truncation to int would show.
        in.put("long", 1L << 40);
        in.put("float", 1.5f);
        in.put("text", "Palma");
        in.put("flag", true);
        in.put("none", null);
        in.put("names", new String[]{"a", "b"});
        in.put("nested", tag.asValueMap());

        Map<String, Object> out = (Map<String, Object>) PropertyCodec.decodeObject(PropertyCodec.encodeObject(in));
        // Integers come back as Long and floats as Double: 7 becomes 7L and 1.5f becomes 1.5.
        assertEquals(7L, out.get("int"));
        assertEquals(1L << 40, out.get("long"));
        assertEquals(1.5, out.get("float"));
        assertEquals("Palma", out.get("text"));
        assertEquals(true, out.get("flag"));
        // A null value keeps its key instead of being dropped.
        assertTrue(out.containsKey("none"));
        assertNull(out.get("none"));
        // The String[] decodes as an Object[] of the strings; fromObjectMap turns it back into a
        // String[].
        assertArrayEquals(new Object[]{"a", "b"}, (Object[]) out.get("names"));
        assertEquals(2.5, ((Map<String, Object>) out.get("nested")).get("weight"));

        PropertyContainer pc = PropertyContainer.fromObjectMap(out);
        assertArrayEquals(new String[]{"a", "b"}, pc.getStringArrayProperty("names"));
        // Passes only if the unpacked container equals the original.
        assertEquals(pc, Record.unpackObjectRecord(Record.packObjectRecord(pc)));
        // A null input decodes to null rather than throwing.
        assertNull(PropertyCodec.decodeObject(null));
    }

    @Test
    public void unsupportedTypesAreRejected() {
        try {
            PropertyCodec.objectToValue(new Object());
            fail("accepted an Object");
        } catch (IllegalArgumentException expected) {
            // only plain values, arrays and maps can be stored
        }
    }
}
