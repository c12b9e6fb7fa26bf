/*
 * Drives a Drawer connected to a CashDrawer simulator through its host streams. Opening sends an
 * impulse and raises an open-state event. Shutting the simulated drawer raises a closed-state
 * event. Commands issued from two threads at once must each receive their own reply.
 */
package com.mirivo;

import static org.junit.Assert.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import com.mirivo.drawer.Drawer;

import standin.device.CashDrawer;

public class DrawerTest {

	@Test
	public void openStateAndStateEvents() throws Exception {
		CashDrawer cashDrawer = new CashDrawer();
		Drawer drawer = new Drawer(cashDrawer.hostInput(), cashDrawer.hostOutput());
		BlockingQueue<Boolean> states = new ArrayBlockingQueue<>(4);
		// The listener may run on another thread. The blocking queue hands each state to the test,
		// and polling it with a timeout keeps a missing event from hanging the test.
		drawer.setStateListener(states::add);
		drawer.enableEvents(true);
		assertFalse(drawer.getState());
		drawer.open();
		// This is the impulse value the simulator recorded from the open command.
		assertEquals(30, cashDrawer.lastImpulse);
		assertTrue(drawer.getState());
		assertEquals(Boolean.TRUE, states.poll(2, TimeUnit.SECONDS));
		cashDrawer.shut();
		assertEquals(Boolean.FALSE, states.poll(2, TimeUnit.SECONDS));
		drawer.close();
	}

	@Test
	public void commandsFromTwoThreadsEachGetTheirReply() throws Exception {
		CashDrawer cashDrawer = new CashDrawer();
		Drawer drawer = new Drawer(cashDrawer.hostInput(), cashDrawer.hostOutput());
		drawer.open();
		AtomicReference<Exception> failure = new AtomicReference<>();
		// If replies crossed between threads, getState would read the wrong answer or this thread
		// would throw and record the failure.
		Thread other = new Thread(() -> {
			try {
				for (int i = 0; i < 100; i++) {
					drawer.enableEvents(true);
				}
			} catch (Exception e) {
				failure.set(e);
			}
		});
		other.start();
		for (int i = 0; i < 100; i++) {
			assertTrue(drawer.getState());
		}
		other.join();
		assertNull(failure.get());
		drawer.close();
	}
}
