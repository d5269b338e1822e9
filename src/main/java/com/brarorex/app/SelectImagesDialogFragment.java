/*
 * Asks the user whether to start recognition of the chosen images or pick another one, and passes
 * the answer to the hosting activity. onAttach requires that activity to implement
 * SelectImagesListener. That check lets the casts in onCreateDialog, onCancel and the button
 * callback run without further tests. The dialog text is a plural resource chosen by the count the
 * activity reports.
 */
package com.brarorex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

public class SelectImagesDialogFragment extends DialogFragment
{
	/**
	 * Implemented by the host activity, which owns the selection; the dialog only reads the count
	 * and reports the user's choice.
	 */
	public interface SelectImagesListener
	{

		public abstract void onAddNextImage();

		public abstract void onStartRecognition();

		public abstract void onCancelImageSelection();

		public abstract int getSelectedCount();
	}

	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if(!(activity instanceof SelectImagesListener))
			throw new ClassCastException((new StringBuilder()).append(activity.toString()).append(" must implement SelectImagesListener").toString());
		else
			return;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The count picks the plural form and is also the format argument, so one value drives
		// both the wording and the number shown.
		int count = ((SelectImagesListener)getActivity()).getSelectedCount();
		return (new MaterialDialog.Builder(getActivity())).title("\u0412\u044B\u0431\u043E\u0440 \u0438\u0437\u043E\u0431\u0440\u0430\u0436\u0435\u043D\u0438\u0439").content(getResources().getQuantityString(0x7f0f0002, count, new Object[] {
			Integer.valueOf(count)
		})).positiveText("\u041D\u0430\u0447\u0430\u0442\u044C \u0440\u0430\u0441\u043F\u043E\u0437\u043D\u0430\u0432\u0430\u043D\u0438\u0435").neutralColorRes(0x7f080057).neutralText("\u0415\u0449\u0435").positiveColorRes(0x7f080057).callback(new DialogButtonsCallback(this)).build();
	}

	/**
	 * Back or a tap outside reports a cancel to the host; the positive and neutral buttons go
	 * through the callback instead.
	 */
	public void onCancel(DialogInterface dialog)
	{
		((SelectImagesListener)getActivity()).onCancelImageSelection();
		super.onCancel(dialog);
	}

	public SelectImagesDialogFragment()
	{
	}

	static final class DialogButtonsCallback
		implements MaterialDialog.FullCallback
	{
		final SelectImagesDialogFragment fragment;

		DialogButtonsCallback(SelectImagesDialogFragment fragment)
		{
			this.fragment = fragment;
		}

		public final void onPositive(MaterialDialog dialog)
		{
			((SelectImagesDialogFragment.SelectImagesListener)fragment.getActivity()).onStartRecognition();
		}

		/**
		 * The builder sets no negative text, so this hook has nothing to handle.
		 */
		public final void onNegative(MaterialDialog dialog)
		{
		}

		public final void onNeutral(MaterialDialog dialog)
		{
			((SelectImagesDialogFragment.SelectImagesListener)fragment.getActivity()).onAddNextImage();
		}
	}
}
