/*
 * Reads and writes hierarchical settings through two interfaces, Reader and Writer, with one
 * backend each over XML and over SharedPreferences. Callers navigate with enterGroup and exitGroup
 * in nested pairs and read or write named values inside the current group; every backend keeps a
 * stack of open groups from which it builds the key or element used. XmlReader parses a whole
 * document up front into a flat map keyed by paths such as "settings[0].item[1].name", while the
 * prefs classes join group names with dots, so the same calling code can serialize to either
 * store. The default methods on both interfaces only forward to the core methods.
 */
package app.altair;

import android.content.SharedPreferences;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.utils.ChainedList;
import app.utils.NumberParser;

public class Settings2 {
    /**
     * Each getter returns its second argument when the name is missing in the current group.
     */
    public interface Reader {
        public double getDouble(String name, double value);

        public float getFloat(String name, float value);

        public String getString(String name, String value);

        public void exitGroup();

        public void enterGroup(String group);

        public void enterGroup(String group, int idx);

        public boolean getBoolean(final String name, final boolean value);

        public int count(String group);

        public int getInt(String name, int value);

        // names the callers of other versions use
        default void enter(String group) { enterGroup(group); }
        default void enterTag(String group) { enterGroup(group); }
        default void enterItem(String group, int idx) { enterGroup(group, idx); }
        default void beginItem(String group, int idx) { enterGroup(group, idx); }
        default void leave() { exitGroup(); }
        default void endItem() { exitGroup(); }
        default int getCount(String group) { return count(group); }
        default String get(String name, String value) { return getString(name, value); }
        default String read(String name, String value) { return getString(name, value); }
        default boolean get(String name, boolean value) { return getBoolean(name, value); }
        default double get(String name, double value) { return getDouble(name, value); }
        default double readDouble(String name, double value) { return getDouble(name, value); }
        default float get(String name, float value) { return getFloat(name, value); }
        default float readFloat(String name, float value) { return getFloat(name, value); }
    }

    public interface Writer {
        public void exitGroup();

        public void enterGroup(String group);

        public void putDouble(String name, double value);

        public void putFloat(String name, float value);

        public void putFloatOrRemove(String name, float value, float delvalue);

        public void enterGroup(String string, int i);

        public void putIntOrRemove(String k, int v, int delvalue);

        public void putString(String name, String value);

        public void putBoolean(String key, boolean value);

        public void putInt(String name, int value);

        // names the callers of other versions use
        default void enter(String group) { enterGroup(group); }
        default void enterItem(String group, int idx) { enterGroup(group, idx); }
        default void beginItem(String group, int idx) { enterGroup(group, idx); }
        default void leave() { exitGroup(); }
        default void endItem() { exitGroup(); }
        default void put(String name, String value) { putString(name, value); }
        default void write(String name, String value) { putString(name, value); }
        default void put(String name, boolean value) { putBoolean(name, value); }
        default void put(String name, double value) { putDouble(name, value); }
        default void writeDouble(String name, double value) { putDouble(name, value); }
        default void put(String name, float value) { putFloat(name, value); }
        default void writeFloat(String name, float value) { putFloat(name, value); }
        default void put(String name, float value, float delvalue) { putFloatOrRemove(name, value, delvalue); }
        default void putFloatWithDefault(String name, float value, float delvalue) { putFloatOrRemove(name, value, delvalue); }
        default void put(String name, int value, int delvalue) { putIntOrRemove(name, value, delvalue); }
        default void putIntWithDefault(String name, int value, int delvalue) { putIntOrRemove(name, value, delvalue); }
    }

    /**
     * All reading happens in the constructor: parse stores every attribute and text node in
     * values, and the getters afterwards are plain map lookups under the current prefix.
     */
    public static class XmlReader implements Reader {
        private final XmlPullParser parser;
        /**
         * Open elements or groups, newest first, each tagged with its sibling index as "name[i]".
         */
        ChainedList<String> keyStack = new ChainedList<String>();
        HashMap<String, String> values = new HashMap<String, String>();
        /**
         * Cached path of the current group ending in a dot, rebuilt after every push or pop; parse
         * leaves it null, so callers enter the root element's group before reading.
         */
        String prefix;

        public XmlReader(String filePath) throws IOException,
                XmlPullParserException {
            // The file stream is closed in finally even when parsing fails; the InputStream
            // constructor below leaves closing to its caller.
            InputStream in = new FileInputStream(filePath);
            try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setFeature(
                    XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(in, null);
            this.parser = xmlPullParser;
            parse(xmlPullParser);
            } finally {
                in.close();
            }

        }

        public XmlReader(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setFeature(
                    XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(in, null);
            this.parser = xmlPullParser;
            parse(xmlPullParser);
        }

        private void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                int eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    enterElement(tagName);
                    // Attributes become keys under the element's own path, e.g. name="a" on the
                    // second item under the settings root stores "settings[0].item[1].name" = "a".
                    String prefix = buildPrefix();
                    int count = parser.getAttributeCount();
                    for (int i = 0; i < count; i++) {
                        String name = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        String key = prefix + name;
                        values.put(key, value);
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text is stored under the reserved name @CONTENT@ of the enclosing element,
                    // and a later TEXT event in the same element, such as whitespace after a
                    // child, replaces an earlier one.
                    String content = parser.getText();
                    String prefix = buildPrefix();
                    values.put(prefix + "@CONTENT@", content);
                } else if (eventType == XmlPullParser.END_TAG) {
                    // END_TAG pops the element pushed by its START_TAG, keeping keyStack aligned
                    // with document depth.
                    exitGroup();
                }
            }
            // Drops the parsing state; the stored values stay for the getters.
            keyStack.clear();
            prefix = null;
        }

        public XmlReader(XmlPullParser parser) throws IOException,
                XmlPullParserException {
            this.parser = parser;
            parse(parser);
        }

        /**
         * The sibling index is the number of earlier same-named siblings that left at least one
         * key, counted against the parent's prefix before the push, so repeated item tags become
         * item[0], item[1], and so on.
         */
        private void enterElement(String tagName) {
            int index = count(tagName);
            keyStack.addFirst(tagName + "[" + Integer.toString(index) + "]");
            prefix = buildPrefix();
        }

        /**
         * A null result means the key is absent and makes the typed getters return the caller's
         * default.
         */
        private String lookup(String name) {
            String key = prefix + name;
            if (!values.containsKey(key)) {
                return null;
            }
            return values.get(key);
        }

        @Override
        public double getDouble(String name, double value) {
            String val = lookup(name);
            if (val == null) {
                return value;
            }
            // A present but non-numeric value makes Double.valueOf throw NumberFormatException
            // rather than return the default; getFloat and getInt behave the same way.
            return Double.valueOf(val);
        }

        @Override
        public float getFloat(String name, float value) {
            String val = lookup(name);
            if (val == null) {
                return value;
            }
            return Float.valueOf(val);
        }

        @Override
        public String getString(String name, String value) {
            String str = lookup(name);
            if (str == null) {
                return value;
            }
            return str;
        }

        @Override
        public void exitGroup() {
            keyStack.removeFirst();
            prefix = buildPrefix();
        }

        @Override
        public void enterGroup(String name) {
            // Always selects the first sibling; use the indexed form to reach item[1] and later.
            enterGroup(name, 0);
        }

        @Override
        public void enterGroup(String name, int idx) {
            keyStack.addFirst(name + "[" + Integer.toString(idx) + "]");
            prefix = buildPrefix();
        }

        @Override
        public boolean getBoolean(String name, boolean value) {
            String val = lookup(name);
            if (val == null) {
                return value;
            }
            // Only these exact spellings are recognized; anything else, e.g. "true" or "Yes",
            // falls through to the default. XmlWriter.putBoolean writes yes/no, which reads back
            // here.
            if (val.equals("yes") || val.equals("y") || val.equals("YES")
                    || val.equals("Y") || val.equals("1")) {
                return true;
            }
            if (val.equals("no") || val.equals("n") || val.equals("NO")
                    || val.equals("N") || val.equals("0")) {
                return false;
            }
            return value;
        }

        @Override
        public int count(String groupName) {
            String prefix = buildPrefix();
            // Tries item[0], item[1], ... under the current prefix and stops at the first index
            // that no stored key contains; with keys settings[0].item[0].name and
            // settings[0].item[1].name and prefix "settings[0].", count("item") returns 2. Each
            // probe scans every key, so cost grows with index count times map size.
            for (int i = 0;; i++) {
                String key = prefix + groupName + "[" + Integer.toString(i)
                        + "]";
                boolean match = false;
                for (Iterator<String> iterator = values.keySet().iterator(); iterator
                        .hasNext();) {
                    String k = iterator.next();
                    if (k.contains(key)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    return i;
                }
            }
        }

        @Override
        public int getInt(String name, int value) {
            String val = lookup(name);
            if (val == null) {
                return value;
            }
            return Integer.valueOf(val);
        }

        /**
         * Inserting each entry at position 0 reverses the iteration order, so with newest-first
         * keyStack [item[1], settings[0]] the result is "settings[0].item[1]."; an empty stack
         * gives "".
         */
        String buildPrefix() {
            StringBuffer keys = new StringBuffer();
            for (String k : keyStack) {
                keys.insert(0, ".");
                keys.insert(0, k);
            }
            return keys.toString();
        }

        /**
         * Returns the text stored for the current element, or null if it had none.
         */
        public String getContent() {
            return lookup("@CONTENT@");
        }
    }

    /**
     * Maps the group path onto flat SharedPreferences keys: groups are joined by dots and an
     * indexed group adds its index as another segment, so enterGroup("wp", 2) then getInt("alt",
     * 0) reads "wp.2.alt".
     */
    public static class PrefsReader implements Reader {
        private SharedPreferences prefs;
        String prefix = "";
        ChainedList<String> keyStack = new ChainedList<String>();

        public PrefsReader(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public double getDouble(String name, double value) {
            try {
                // Reads the two keys PrefsWriter.putDouble writes: the exact raw bits under
                // @LongRaw first, then the text copy under @String, then the default.
                if (prefs.contains(prefix + name + "@LongRaw")) {
                    return Double.longBitsToDouble(prefs.getLong(prefix + name
                            + "@LongRaw", Double.doubleToRawLongBits(value)));
                } else if (prefs.contains(prefix + name + "@String")) {
                    String string = prefs.getString(prefix + name + "@String",
                            null);
                    if (string != null) {
                        return Double.parseDouble(string);
                    }
                }
                return value;
            } catch (ClassCastException e) {
                return NumberParser.parseDouble(prefs.getString(
                        prefix + name, ""), value);
            }
        }

        @Override
        public float getFloat(String name, float value) {
            // Floats may be stored natively by PrefsWriter.putFloat or as a string; a string value
            // makes getFloat throw ClassCastException, which switches to parsing.
            try {
                return prefs.getFloat(prefix + name, value);
            } catch (ClassCastException e) {
                return NumberParser.parseFloat(prefs.getString(
                        prefix + name, ""), value);
            }
        }

        @Override
        public String getString(String name, String value) {
            return prefs.getString(prefix + name, value);
        }

        @Override
        public void exitGroup() {
            keyStack.removeFirst();
            prefix = buildPrefix();
        }

        @Override
        public void enterGroup(String name) {
            keyStack.addFirst(name);
            prefix = buildPrefix();
        }

        @Override
        public void enterGroup(String name, int idx) {
            enterGroup(name + "." + Integer.toString(idx));
        }

        @Override
        public boolean getBoolean(String name, boolean value) {
            return prefs.getBoolean(prefix + name, value);
        }

        @Override
        public int count(String groupName) {
            return 0;
        }

        @Override
        public int getInt(String name, int value) {
            try {
                return prefs.getInt(prefix + name, value);
            } catch (ClassCastException e) {
                return NumberParser.parseInt(prefs.getString(
                        prefix + name, ""), value);
            }
        }

        String buildPrefix() {
            StringBuffer keys = new StringBuffer();
            for (String k : keyStack) {
                keys.insert(0, ".");
                keys.insert(0, k);
            }
            return keys.toString();
        }
    }

    /**
     * Stages values into the given Editor under the same dotted keys PrefsReader builds; nothing
     * is saved until the caller commits or applies the editor.
     */
    public static class PrefsWriter implements Writer {
        String prefix = "";
        ChainedList<String> keyStack = new ChainedList<String>();

        final SharedPreferences.Editor editor;

        public PrefsWriter(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        private void remove(final String name) {
            editor.remove(prefix + name);
        }

        @Override
        public void exitGroup() {
            keyStack.removeFirst();
            prefix = buildPrefix();
        }

        @Override
        public void enterGroup(String name) {
            keyStack.addFirst(name);
            prefix = buildPrefix();
        }

        @Override
        public void putDouble(String name, double value) {
            editor.putLong(prefix + name + "@LongRaw",
                    Double.doubleToRawLongBits(value));
            editor.putString(prefix + name + "@String", Double.toString(value));
        }

        @Override
        public void putFloat(String name, float val) {
            editor.putFloat(prefix + name, val);
        }

        @Override
        public void putFloatOrRemove(String name, float value, float delvalue) {
            // Storing the delete value removes the key, so a later read returns the caller's
            // default, e.g. putFloatOrRemove("zoom", 1f, 1f) leaves no "zoom" key; NaN never
            // compares equal and is stored.
            if (value == delvalue) {
                remove(name);
            } else {
                putFloat(name, value);
            }
        }

        @Override
        public void enterGroup(String string, int i) {
            enterGroup(string + "." + Integer.toString(i));
        }

        @Override
        public void putIntOrRemove(String name, int val, int delvalue) {
            if (val == delvalue) {
                remove(name);
            } else {
                putInt(name, val);
            }
        }

        @Override
        public void putString(String name, String value) {
            // Null clears the key rather than storing null.
            if (value == null) {
                remove(name);
                return;
            }
            editor.putString(prefix + name, value);
        }

        @Override
        public void putBoolean(String name, boolean value) {
            editor.putBoolean(prefix + name, value);
        }

        String buildPrefix() {
            StringBuffer keys = new StringBuffer();
            for (String k : keyStack) {
                keys.insert(0, ".");
                keys.insert(0, k);
            }
            return keys.toString();
        }

        @Override
        public void putInt(String name, int val) {
            editor.putInt(prefix + name, val);
        }
    }
    /**
     * Builds a DOM tree in the given document, one element per group and one attribute per value;
     * enter a group before any put, since values go onto currentElement.
     */
    public static class XmlWriter implements Writer {
        Element currentElement;
        String currentName;
        /**
         * Parents of currentElement, nearest first, with their names in nameStack at matching
         * positions.
         */
        ChainedList<Element> elementStack = new ChainedList<Element>();
        ChainedList<String> nameStack = new ChainedList<String>();

        final Document document;

        public XmlWriter(Document document) {
            this.document = document;
        }

        private void removeAttribute(final String name) {
            currentElement.removeAttribute(name);
        }

        @Override
        public void exitGroup() {
            if (elementStack.isEmpty()) {

                if (currentElement == null) {
                    // exiting with no open element fails here
                    currentElement.getTagName();
                }
                currentElement = null;
                currentName = null;

            } else {
                // Restores the parent saved by enterGroup as the current element; at top level the
                // writer is left with no current element.
                currentElement = elementStack.getFirst();
                currentName = nameStack.getFirst();
                elementStack.removeFirst();
                nameStack.removeFirst();
            }
        }

        @Override
        public void enterGroup(String name) {
            Element el = document.createElement(name);
            if (currentElement != null) {
                elementStack.addFirst(currentElement);
                nameStack.addFirst(currentName);
                currentElement.appendChild(el);
            } else {
                // With no open element the new one becomes the document's child; DOM allows a
                // single document element, so a second top-level group fails.
                document.appendChild(el);
            }
            currentName = name;
            currentElement = el;
        }

        @Override
        public void putDouble(String name, double value) {
            currentElement.setAttribute(name, Double.toString(value));
        }

        @Override
        public void putFloat(String name, float val) {
            currentElement.setAttribute(name, Float.toString(val));
        }

        @Override
        public void putFloatOrRemove(String name, float value, float delvalue) {
            if (value == delvalue) {
                removeAttribute(name);
            } else {
                putFloat(name, value);
            }
        }

        @Override
        public void enterGroup(String string, int i) {
            // The index is dropped: siblings are distinguished by order of appearance, which is
            // how XmlReader numbers them on reading.
            enterGroup(string);
        }

        @Override
        public void putIntOrRemove(String name, int val, int delvalue) {
            if (val == delvalue) {
                removeAttribute(name);
            } else {
                putInt(name, val);
            }
        }

        @Override
        public void putString(String name, String value) {
            // Null leaves any existing attribute as it is, unlike PrefsWriter, which removes the
            // key.
            if (value == null) {
                return;
            }
            currentElement.setAttribute(name, value);
        }

        @Override
        public void putBoolean(String name, boolean val) {
            // Written as yes/no so XmlReader.getBoolean reads them back.
            currentElement.setAttribute(name, val ? "yes" : "no");
        }

        @Override
        public void putInt(String name, int val) {
            currentElement.setAttribute(name, Integer.toString(val));
        }
    }
}
