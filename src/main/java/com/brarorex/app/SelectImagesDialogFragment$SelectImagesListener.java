package com.brarorex.app;

/**
 * Host callbacks for SelectImagesDialogFragment. getSelectedCount is read once, when the dialog is
 * built.
 */
public interface SelectImagesDialogFragment$SelectImagesListener
{

	public abstract void onAddNextImage();

	public abstract void onStartRecognition();

	public abstract void onCancelImageSelection();

	public abstract int getSelectedCount();
}
