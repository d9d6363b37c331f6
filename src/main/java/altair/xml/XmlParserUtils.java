package altair.xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParserUtils {
	/**
	 * A missing attribute yields defaultVal; a present but malformed value throws
	 * NumberFormatException. Attributes are looked up without namespace.
	 */
	public static double readDoubleAttribute(XmlPullParser parser, String name, double defaultVal) {
		String strVal = parser.getAttributeValue(null, name);
		double val = defaultVal;
		if (strVal != null) {
			val = Double.parseDouble(strVal);
		}
		return val;

	}

	public static float readFloatAttribute(XmlPullParser parser, String name, float defaultVal) {
		String strVal = parser.getAttributeValue(null, name);
		float val = defaultVal;
		if (strVal != null) {
			val = Float.parseFloat(strVal);
		}
		return val;
	}

	// Reads the text content of the current element.
	public static String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		String result = "";
		// On an empty element the next event is not TEXT, so "" is returned and the parser stays
		// on that event; otherwise nextTag moves it to the end tag.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

	/**
	 * toDepth counts open elements to close; it returns after that many more end tags than start
	 * tags, and at once for 0.
	 */
	public static void skipToDepth(XmlPullParser parser, int toDepth)
			throws IOException, XmlPullParserException {
		int depth = toDepth;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
	
	/**
	 * Looks for the next child element with the given tag name,
	 * skipping other child elements. Returns false on the parent end tag.
	 */
	public static boolean seekStartTag(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
		// Already on a matching start tag, it returns without advancing, so calling again yields
		// the same element.
		if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals(tagName)) {
			return true;
		}

		while (true) {
			int event = parser.next();
			switch (event) {
				case XmlPullParser.START_TAG:
					if (parser.getName().equals(tagName)) {
						return true;
					}
					skipSubtree(parser);
					break;
				case XmlPullParser.END_TAG:
					return false;
			}
		}
	}
	
	public static void skipSubtree(XmlPullParser parser) throws IOException, XmlPullParserException{
		// Must start on a START_TAG; it stops on the matching END_TAG.
		if(parser.getEventType() !=XmlPullParser.START_TAG){
			throw new IllegalStateException();
		}
		int depth=1;
		while(depth!=0){
			switch(parser.next()){
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
	
	/**
	 * Reads parser input stream to the start of the next child tag.
	 * If no other child tags exist, stops on the parent end tag.
	 */
	public static boolean advanceToStartTag(XmlPullParser parser) throws IOException, XmlPullParserException {
		// Text and other events are passed over.
		while (true) {
			int event = parser.next();

			switch (event) {
				case XmlPullParser.START_TAG:
					return true;
				case XmlPullParser.END_TAG:
					return false;
			}
		}
	}
	
}
