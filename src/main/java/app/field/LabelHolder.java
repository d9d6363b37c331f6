/*
 * Holds one mutable text label, null until set, fed by ValueHolder.
 */
package app.field;

public class LabelHolder {

    String label = null;

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
