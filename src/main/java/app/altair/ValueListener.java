/*
 * Receives a numeric value together with the name it is reported under.
 */
package app.altair;

public interface ValueListener {
	void onValue(String name, double value);
}
