/*
 * Holds an immutable description of one value: key, label, unit, type, sample text and significant
 * figures. Each constructor fills the fields it does not take with "" for unit and text or -1 for
 * type and sigfigs, so callers can test for those markers instead of null.
 */
package app.altair.widget;

public class Descriptor {
	public Descriptor(String key, String label, int type, int sigfigs) {
		this.key = key;
		this.label = label;
		this.unit = "";
		this.type = type;
		this.text = "";
		this.sigfigs = sigfigs;
	}

	public Descriptor(String key, String label, String unit, String text) {
		this.key = key;
		this.label = label;
		this.unit = unit;
		this.type = -1;
		this.text = text;
		this.sigfigs = -1;
	}

	public Descriptor(String key, String label, int type, String text) {
		this.key = key;
		this.label = label;
		this.unit = "";
		this.type = type;
		this.text = text;
		this.sigfigs = -1;
	}

	public Descriptor(String key, String label, String unit, int type,
			String sampleText, int sigfigs) {
		this.key = key;
		this.label = label;
		this.unit = unit;
		this.type = type;
		this.text = sampleText;
		this.sigfigs = sigfigs;
	}

	public final int type;
	public final String key;
	public final String label;
	public final String unit;
	public final int sigfigs;
	public final String text;
}
