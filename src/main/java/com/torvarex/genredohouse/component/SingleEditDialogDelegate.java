/*
 * Abstract callback that takes a boolean confirm flag and a result string when a button is
 * clicked.
 */
package com.torvarex.genredohouse.component;

public abstract class SingleEditDialogDelegate {
	public abstract void onClickBtn(boolean isConfirm, String result);
}
