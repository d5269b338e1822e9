package com.brarorex.math;

/**
 * Исключение обработчика изображения
 *
 */

public class ImagePreprocessor$ImageProcessingException extends Exception
{

	/**
	 * Takes only a message, with no cause.
	 */
	public ImagePreprocessor$ImageProcessingException(String message)
	{
		super(message);
	}

	private static final long serialVersionUID = -4419642482591452948L;
}
