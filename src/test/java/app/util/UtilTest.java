package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    static final class Name {
    }

    @Test
    public void equalityAndToString() {
        assertTrue(ObjectUtil.equal(null, null));
        assertTrue(ObjectUtil.equal("a", new String("a")));
        assertFalse(ObjectUtil.equal(null, "a"));
        assertFalse(ObjectUtil.equal("a", null));
        assertEquals("Name{a=1, b=x}", ObjectUtil.toStringBuilder(new Name()).add("a", 1).add("b", "x").toString());
        assertEquals("Name{}", ObjectUtil.toStringBuilder(new Name()).toString());
    }

    @Test
    public void stringsAreFoundByName() {
        StringResources strings = new StringResources(RuntimeEnvironment.getApplication());
        assertEquals("DMGO", strings.getStringByName("app_name"));
        assertNull(strings.getStringByName("no_such_string"));
    }
}
