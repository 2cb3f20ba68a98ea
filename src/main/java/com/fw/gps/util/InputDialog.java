/*
 * Asks for one line of text: the constructor builds the whole AlertDialog, and the caller then
 * sets an OK listener and shows the dialog.
 */
package com.fw.gps.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fw.gps.xinmai.yichen.R;

/**
 * Dialog with a title, a prompt and one text field of the given input type; OK hands the typed
 * text to the listener, Cancel only closes.
 */
public class InputDialog extends AlertDialog {
	public interface OnOKClickListener {
		void onOKClick(String text);
	}

	private OnOKClickListener okListener;

	public InputDialog(Context context, int inputType, String title, String prompt) {
		super(context);
		// Final, so the OK button's listener can read its text when the button is pressed.
		final EditText input = new EditText(context);
		input.setInputType(inputType);
		setTitle(title);
		setMessage(prompt);
		setView(input);
		setButton(BUTTON_POSITIVE, context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener is read at click time, so it may be set after the dialog is built
				// or shown; with none set, OK just closes the dialog.
				if (okListener != null) {
					okListener.onOKClick(input.getText().toString());
				}
			}
		});
		// A null listener still closes the dialog, because AlertDialog buttons dismiss it when
		// pressed.
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	public void setOnOKClickListener(OnOKClickListener listener) {
		okListener = listener;
	}
}
