/*
 * Turns the server's reply to an invite request into the message held in the owning task's result
 * field. The stream is read whole and parsed as JSON. A result of "ok", in any case, yields a
 * success line naming the user and group, preferring names sent back by the server over those the
 * task sent. Any other result, a missing result key or JSON that fails to parse yields text
 * starting with "Invite failed".
 */
package app.altair;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.utils.Logger;
import app.utils.StreamUtils;

class AltAirSettings$40$1 implements ServerApi.StreamCallback
{
	final AltAirSettings$40 owner;

	AltAirSettings$40$1(AltAirSettings$40 task)
	{
		owner = task;
	}

	@Override
	public void onResponse(InputStream inputstream)
	{
		String s = StreamUtils.readString(inputstream);

		try
		{
			//{"result": "OK"; "userName":"..."; "groupName": "..."}
			JSONObject jsonobject = new JSONObject(s);

			if (jsonobject.has("result") != false)
				if (jsonobject.getString("result").equalsIgnoreCase("ok"))
				{
					String s1;

					if (jsonobject.has("userName") != false)
						s1 = jsonobject.getString("userName");
					else
						s1 = owner.userName;

					String s2;

					if (jsonobject.has("groupName") != false)
						s2 = jsonobject.getString("groupName");
					else
						s2 = owner.groupName;

					owner.result = "User " + s1 + " is invited to group " + s2 + " successfully";
				} else
				{
					owner.result = new StringBuilder().append("Invite failed\n")
							.append(jsonobject.has("message") ? jsonobject.getString("message")
							: "result: " + jsonobject.getString("result")).toString();
				}
			else
				owner.result = "Invite failed";
		}
		catch (JSONException e)
		{
			owner.result = "Invite failed\n" + e.getMessage() + "\n" + s;
			Logger.logExceptionDefault(e);
		}
	}
}
