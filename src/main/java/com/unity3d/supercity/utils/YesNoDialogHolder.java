/*
 * Wraps an inflated yes/no dialog view, looking up its two buttons and message text once in the
 * constructor so callers can attach click listeners and set the message through the getters.
 */
package com.unity3d.supercity.utils;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrolia.supercity.R;

public class YesNoDialogHolder
{
	private View dialog;
	private Button yesButton;
	private Button noButton;
	private TextView message;
	
	public YesNoDialogHolder(View dialog)
	{
		this.dialog = dialog;

		// Each lookup searches only this view's hierarchy, so the dialog view must contain all
		// three ids or the field stays null.
		yesButton = dialog.findViewById(R.id.yes_no_dialog_yes_button);
		noButton = dialog.findViewById(R.id.yes_no_dialog_no_button);
		message = dialog.findViewById(R.id.yes_no_dialog_message);
	}
	
	public Button getYesButton()
	{
		return yesButton;
	}
	
	public Button getNoButton()
	{
		return noButton;
	}
	
	public View getDialog()
	{
		return dialog;
	}
	
	public TextView getMessageTextView()
	{
		return message;
	}
}
