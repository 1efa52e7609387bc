/*
 * Unit tests for coroutine context elements and startCoroutine. Name and Job are minimal context
 * elements, each keyed by its own Key constant. ChildJob registers under a polymorphic key built
 * on Job.Key with a cast function, so it can also be found as a Job. The tests check get, fold and
 * minusKey on a two-element context, that the empty context is the identity for plus, how the
 * polymorphic key matches and casts, and that startCoroutine runs a non-suspending block and hands
 * its value to completion.
 */
package app.coroutines;

import static org.junit.Assert.*;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import org.junit.Test;

public class CoroutinesTest {
    static class Name extends AbstractCoroutineContextElement {
        static final CoroutineContext.Key<Name> Key = new CoroutineContext.Key<Name>() { };
        final String value;

        Name(String value) {
            super(Key);
            this.value = value;
        }
    }

    static class Job extends AbstractCoroutineContextElement {
        static final CoroutineContext.Key<Job> Key = new CoroutineContext.Key<Job>() { };

        /**
         * The key is a parameter so that ChildJob can pass its polymorphic key instead of Job.Key.
         */
        Job(CoroutineContext.Key<?> key) {
            super(key);
        }
    }

    static class ChildJob extends Job {
        static final AbstractCoroutineContextKey<Job, ChildJob> Key =
                new AbstractCoroutineContextKey<Job, ChildJob>(Job.Key, e -> e instanceof ChildJob ? (ChildJob) e : null) { };

        ChildJob() {
            super(Key);
        }
    }

    @Test
    public void combinedContextGetsFoldsAndRemovesByKey() {
        Name name = new Name("io");
        Job job = new Job(Job.Key);
        CoroutineContext both = name.plus(job);
        assertSame(name, both.get(Name.Key));
        assertSame(job, both.get(Job.Key));
        // fold starts at 0 and adds 1 per element, so the two elements give 2.
        assertEquals(Integer.valueOf(2), both.fold(0, (n, e) -> n + 1));
        // Removing one key from a two-element context leaves the other element itself, not a
        // wrapper around it.
        assertSame(job, both.minusKey(Name.Key));
        assertSame(name, both.minusKey(Job.Key));
        assertNull(name.get(Job.Key));
    }

    @Test
    public void emptyContextIsIdentityForPlus() {
        Name name = new Name("io");
        assertSame(name, EmptyCoroutineContext.INSTANCE.plus(name));
        assertSame(name, name.plus(EmptyCoroutineContext.INSTANCE));
    }

    @Test
    public void polymorphicKeyMatchesItselfAndItsBaseKey() {
        AbstractCoroutineContextKey<Job, ChildJob> key = ChildJob.Key;
        assertTrue(key.isSubKey(key) && key.isSubKey(Job.Key));
        assertFalse(key.isSubKey(Name.Key));
        ChildJob child = new ChildJob();
        assertSame(child, key.tryCast(child));
        assertNull(key.tryCast(new Job(Job.Key)));
    }

    @Test
    public void startCoroutineRunsBlockWithReceiverAndDeliversResult() {
        Object[] got = new Object[1];
        Continuation<String> completion = new Continuation<String>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                got[0] = result;
            }
        };
        // The block returns without suspending, and completion's empty context has no interceptor.
        // Completion is therefore resumed before startCoroutine returns, so the assertion can
        // follow at once.
        ContinuationKt.startCoroutine((String receiver, Continuation<? super String> c) -> receiver + "!", "hi", completion);
        assertEquals("hi!", got[0]);
    }
}
