/*
 * Background task that sends a group invite through ServerApi and then shows the outcome in a
 * titled dialog. The reply text reaches result only through the callback, and the background step
 * always returns null, so onTaskDone shows result, not its argument.
 */
package app.altair;

import app.utils.DialogUtils;

class AltAirSettings$40 extends AltAirSettings.LiveTask
{
	final AltAirSettings owner;
	final String groupName;
	final String userName;
	String result;

	AltAirSettings$40(AltAirSettings altairsettings, String s, String s1)
	{
		altairsettings.super();
		owner = altairsettings;
		result = null;
		groupName = s;
		userName = s1;
	}

	protected String sendInvite(String... as)
	{
		ServerApi.inviteUser(groupName, userName, new AltAirSettings$40$1(this));
		return null;
	}

	@Override
	protected void onTaskDone(String s)
	{
		super.onTaskDone(s);
		DialogUtils.showMessageWithTitle(owner.context, title, result);
	}

	@Override
	protected Object doInBackground(Object aobj[])
	{
		return sendInvite((String[])aobj);
	}

	@Override
	protected void onPostExecute(Object obj)
	{
		onTaskDone((String)obj);
	}
}
