package com.brarorex.app;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.FullCallback;

final class SelectImagesDialogFragment$1
	implements MaterialDialog.FullCallback
{
	final SelectImagesDialogFragment fragment;

	SelectImagesDialogFragment$1(SelectImagesDialogFragment fragment)
	{
		this.fragment = fragment;
	}

	/**
	 * The positive button starts recognition.
	 */
	public final void onPositive(MaterialDialog dialog)
	{
		((SelectImagesDialogFragment.SelectImagesListener)fragment.getActivity()).onStartRecognition();
	}

	/**
	 * The builder sets no negative text, so this has nothing to handle.
	 */
	public final void onNegative(MaterialDialog dialog)
	{
	}

	/**
	 * The neutral button asks the host for one more image.
	 */
	public final void onNeutral(MaterialDialog dialog)
	{
		((SelectImagesDialogFragment.SelectImagesListener)fragment.getActivity()).onAddNextImage();
	}
}
