/*
 * Declares a nested callback interface with one no-argument tick method.
 */
package app.field;

public interface Timed {

    public interface Tick {
        public void tick();
    }
}
