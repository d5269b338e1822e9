package com.brarorex.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Fans each result out to BraroRexApp first, then to every registered receiver in the order they
 * were added.
 */
public class FPResultReceiver extends ResultReceiver {

	public interface FPReceiver {
		public void onReceiveResult( int resultCode, Bundle resultData );
	}

	private List receivers;

	// ------------------------------------------------------------------------
	// FPResultReceiver

	public FPResultReceiver( Handler handler ) {
		super( handler );
		receivers = new ArrayList();
	}

	// ------------------------------------------------------------------------
	// addReceiver

	public void addReceiver( FPReceiver receiver ) {
		// Duplicates are kept, so a receiver added twice is called twice. Each remove drops one
		// occurrence.
		receivers.add( receiver );
	}

	// ------------------------------------------------------------------------
	// removeReceiver
	
	public void removeReceiver( FPReceiver receiver ) {
		receivers.remove( receiver );
	}

	// ------------------------------------------------------------------------
	// onReceiveResult

	@Override
	protected void onReceiveResult( int resultCode, Bundle resultData ) {
		BraroRexApp.onReceiveResult( resultCode, resultData );

		// pass result to all connected objects
		for( FPReceiver receiver : ( List< FPReceiver > )receivers ) {
			receiver.onReceiveResult( resultCode, resultData );
		}
	}
}
