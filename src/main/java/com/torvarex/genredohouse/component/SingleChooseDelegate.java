/*
 * Callback told which option string was tapped in a single-choice dialog.
 */
package com.torvarex.genredohouse.component;

public abstract class SingleChooseDelegate {
	public abstract void onClickOption(String choice);
}
