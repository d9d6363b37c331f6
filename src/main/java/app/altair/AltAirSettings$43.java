/*
 * Background task that sends a public or private visibility change through ServerApi. Its callback
 * writes the reply text into result, and onTaskDone shows that text with AltAir.showMessage, not
 * the null the background step returns.
 */
package app.altair;

class AltAirSettings$43 extends AltAirSettings.LiveTask
{
	final AltAirSettings owner;
	final boolean isPublic;
	String result;

	AltAirSettings$43(AltAirSettings altairsettings, boolean flag)
	{
		altairsettings.super();
		owner = altairsettings;
		result = null;
		isPublic = flag;
	}

	protected String updateVisibility(String... as)
	{
		ServerApi.updateVisibility(isPublic, new AltAirSettings$43$1(this));
		return null;
	}

	@Override
	protected void onTaskDone(String s)
	{
		super.onTaskDone(s);
		AltAir.showMessage(owner, title, result);
	}

	@Override
	protected Object doInBackground(Object aobj[])
	{
		return updateVisibility((String[])aobj);
	}

	@Override
	protected void onPostExecute(Object obj)
	{
		onTaskDone((String)obj);
	}
}
