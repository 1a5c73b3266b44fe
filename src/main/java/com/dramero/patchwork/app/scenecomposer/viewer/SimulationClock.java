package com.dramero.patchwork.app.scenecomposer.viewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

/**
 * Driven by a Swing Timer, so ticks run on the event dispatch thread. Each callback reports totals
 * since start().
 */
public class SimulationClock {
	public SimulationClock(int millisPerTick) {
		this.millisPerTick = millisPerTick;
		timer = new Timer(millisPerTick, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
		listeners = new ArrayList<SimulationClockListener>();
	}
	
	public void start() {
		timer.start();
		// Counters reset on every start, so a restart counts from zero.
		startTime = System.currentTimeMillis();
		lastTickTime = System.currentTimeMillis();
		elapsedMillis = 0;
		elapsedTicks = 0;
	}
	
	public void stop() {
		timer.stop();
	}
	
	public boolean isRunning() {
		return timer.isRunning();
	}
	
	public int getMillisPerTick() {
		return millisPerTick;
	}
	
	public int getElapsedTicks() {
		return elapsedTicks;
	}
	
	public long getElapsedMillis() {
		return elapsedMillis; 
	}
	
	public void addListener(SimulationClockListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(SimulationClockListener listener) {
		listeners.remove(listener);
	}
	
	private void update() {
		long thisTickTime = System.currentTimeMillis();
		long elapsedTime = thisTickTime - lastTickTime;
		 
		// Whole ticks only. For example, 250 ms at 100 ms per tick adds 2 ticks. The leftover 50
		// ms is carried over, because tick() advances lastTickTime by whole ticks only. A callback
		// shorter than one tick adds 0, yet listeners are still called.
		int ticks = (int)(elapsedTime / millisPerTick);
		tick(ticks);
	}
	
	/**
	 * Listeners receive cumulative totals, not the increment.
	 */
	private void tick(int ticks) {
		elapsedTicks += ticks;
		long now = System.currentTimeMillis();
		lastTickTime += (long) ticks * millisPerTick;
		elapsedMillis = now - startTime;
		
		// Copy the list in case something unregisters itself in the update event
		for (SimulationClockListener listener : new ArrayList<SimulationClockListener>(listeners)) {
			listener.tick(elapsedTicks, elapsedMillis);
		}
	}
	
	private final Timer timer;
	private final int millisPerTick;
	private long startTime;
	private long lastTickTime;
	private int elapsedTicks;
	private long elapsedMillis;
	private final List<SimulationClockListener> listeners;
}
