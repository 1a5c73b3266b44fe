/*
 * Wraps another targetable panel beneath a header label, passing each new target on to both of
 * them. Whenever the inner panel reports a modification, the header is refreshed so that its name
 * and icon match the edited component.
 */
package com.dramero.patchwork.app.scenecomposer;

import com.dramero.patchwork.app.scenecomposer.model.ProjectComponent;
import com.dramero.patchwork.util.TargetablePanel;
import com.dramero.patchwork.util.TargetablePanelListener;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

public class HeaderLabelPanel<T extends ProjectComponent> extends TargetablePanel<T> {

  private final HeaderLabel headerLabel = new HeaderLabel(false);
  private final TargetablePanel<T> innerPanel;

  public HeaderLabelPanel(TargetablePanel<T> innerPanel) {

    super(new BorderLayout(5, 5));
    this.innerPanel = innerPanel;
    // The inset border is applied to the wrapped panel itself, so it stays set on that panel after
    // it has been wrapped.
    innerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    add(headerLabel, BorderLayout.NORTH);
    add(innerPanel, BorderLayout.CENTER);

    innerPanel.addListener(new TargetablePanelListener() {
      public void targetModified(TargetablePanel<?> source) {
        headerLabel.update();
      }

      // Nothing is done here, because the target is always pushed down from this panel's
      // targetSet.
      public void targetChanged(TargetablePanel<?> source) {
      }
    });
  }

  protected void targetSet() {
    headerLabel.setTarget(getTarget());
    innerPanel.setTarget(getTarget());
  }
}
