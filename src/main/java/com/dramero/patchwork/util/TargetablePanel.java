/*
 * Swing panel that edits one target object and tells registered listeners when the target is
 * replaced or edited. Subclasses react to a new target in targetSet and call fireTargetModified
 * after changing it.
 */
package com.dramero.patchwork.util;

import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public abstract class TargetablePanel<T> extends JPanel {
	
	private T target;
	private final List<TargetablePanelListener> listeners = new ArrayList<TargetablePanelListener>();
	
	public TargetablePanel() {
		// A null layout manager gives the panel absolute positioning.
		this(null);
	}
	
	public TargetablePanel(final LayoutManager layoutManager) {
		super(layoutManager);
	}
	
	/**
	 * targetSet runs before listeners hear targetChanged, so the panel already reflects the new
	 * target; a null target is allowed.
	 */
	public final void setTarget(final T target) {
		this.target = target;
		targetSet();
		fireTargetChanged();
	}
	
	public T getTarget() {
		return target;
	}
	
	public <S> S getTargetByType(final Class<S> type) {
		return type.isInstance(target) ? type.cast(target) : null;
	}
	
	public void addListener(final TargetablePanelListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(final TargetablePanelListener listener) {
		listeners.remove(listener);
	}
	
	protected abstract void targetSet();
	
	protected final void fireTargetModified() {
		assert target != null : "Null target";
		for (final TargetablePanelListener listener : listeners) {
			listener.targetModified(this);
		}
	}
	
	private final void fireTargetChanged() {
		for (final TargetablePanelListener listener : listeners) {
			listener.targetChanged(this);
		}
	}

}
