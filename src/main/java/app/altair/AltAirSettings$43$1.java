/*
 * Stores ServerApi.readResult of the reply stream as the owning visibility task's result text.
 */
package app.altair;

import java.io.InputStream;

class AltAirSettings$43$1 implements ServerApi.StreamCallback
{
	final AltAirSettings$43 owner;

	AltAirSettings$43$1(AltAirSettings$43 task)
	{
		owner = task;
	}

	@Override
	public void onResponse(InputStream inputstream)
	{
		owner.result = ServerApi.readResult(inputstream);
	}
}
