/*
 * Empty abstract base for the state passed to ControlPanel.bind.
 */
package com.pelnevia.baselib;

public abstract class ViewState {
}
