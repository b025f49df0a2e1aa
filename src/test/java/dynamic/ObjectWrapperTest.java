/*
 * Tests how the binder helpers wrap and unwrap objects. asInterface turns null into null, returns
 * a local stub as itself, and wraps any other binder in an ObjectWrapperProxy that hands back the
 * same binder. unwrap returns the value of a stub's only declared field and throws for a stub that
 * declares more than one. The two stub subclasses below supply the one-field case and the
 * two-field case.
 */
package dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectWrapperTest {

    /**
     * Declares exactly one field, the shape unwrap accepts, so unwrap returns whatever object was
     * passed to the constructor.
     */
    static final class Wrapper extends ObjectWrapper.ObjectWrapperStub {
        private final Object wrapped;

        Wrapper(Object wrapped) {
            this.wrapped = wrapped;
        }
    }

    /**
     * Declares two fields, so unwrap must refuse it. The count 2 appears in the expected exception
     * message.
     */
    static final class TwoFields extends ObjectWrapper.ObjectWrapperStub {
        private final Object first = "a";
        private final Object second = "b";
    }

    @Test
    public void asInterfaceGivesNullTheLocalObjectOrAProxy() {
        assertNull(ObjectWrapper.ObjectWrapperStub.asInterface(null));
        Wrapper local = new Wrapper("x");
        assertSame(local, ObjectWrapper.ObjectWrapperStub.asInterface(local));

        // A plain Binder is not a local stub, so the test expects asInterface to wrap it in a
        // proxy whose asBinder gives that same Binder back.
        Binder remote = new Binder();
        ObjectWrapper proxy = ObjectWrapper.ObjectWrapperStub.asInterface(remote);
        assertTrue(proxy instanceof ObjectWrapperProxy);
        assertSame(remote, proxy.asBinder());
    }

    @Test
    public void unwrapReadsTheOnlyFieldAndRefusesOthers() {
        assertEquals("x", ObjectWrapperUnwrapper.unwrap(new Wrapper("x")));
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> ObjectWrapperUnwrapper.unwrap(new TwoFields()));
        assertEquals("Unexpected number of IObjectWrapper declared fields: 2", error.getMessage());
    }
}
