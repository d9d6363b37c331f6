/*
 * Smooths a stream of numbers that arrives through ValueHolder listener callbacks, stamped with
 * wall-clock time. With no time constant the latest sample is kept as is. With a positive time
 * constant the value is the plain mean of the samples received within that many seconds. Two
 * separate methods instead apply exponential smoothing; they share value and lastTime. A NaN
 * sample clears everything, and isUnset then reports true.
 */
package app.field;

public class SmoothedValue extends LabelHolder implements ValueHolder.ValueListener {

    public static class Sample {
        public double timestamp = 0;
        public double value = 0;
    }

    double value = 0;
    protected float timeConstant = 0;
    protected long lastTime = 0;
    protected boolean hasValue = false;
    /**
     * The array grows as needed. A slot whose timestamp is 0 counts as empty.
     */
    protected Sample samples[] = new Sample[1];

    public SmoothedValue() {
    }

    public SmoothedValue(float timeConstant) {
        setTimeConstant(timeConstant);
    }

    private void pushValue(double newValue) {
        long now = System.currentTimeMillis();

        addSample(newValue, now);
    }

    public void onValueChanged(double newValue) {
        pushValue(newValue);
    }

    /**
     * A lastTime of 0 marks the first call, which just takes the new value. With a 4 s constant,
     * 500 ms later, a weight of 0.25 turns 10 and a new 20 into 12.5.
     */
    public void updateSmoothed(double newValue, long now) {
        if ((timeConstant == 0) || (lastTime == 0)) {
            this.value = newValue;
            this.lastTime = now;
            return;
        }

        long deltaT = now - lastTime;
        lastTime = now;

        // Gaps longer than half the time constant are capped at full weight, so the old value is
        // dropped entirely.
        double smoothing = (2.0 * deltaT) / (1000.0 * timeConstant);
        if (smoothing > 1) {
            smoothing = 1;
        }

        double oldWeight = 1.0 - smoothing;

        value = oldWeight * value + newValue * smoothing;
    }

    /**
     * Same as updateSmoothed, but the time span comes from timeSpanSeconds instead of the time
     * constant.
     */
    public void updateWithTimeSpan(double newValue, long now, double timeSpanSeconds) {
        if (lastTime == 0) {
            this.value = newValue;
            this.lastTime = now;
            return;
        }

        long deltaT = now - lastTime;
        lastTime = now;

        double smoothing = (2.0 * deltaT / 1000) / timeSpanSeconds;
        if (smoothing > 1) {
            smoothing = 1;
        }

        double oldWeight = 1.0 - smoothing;

        value = oldWeight * value + newValue * smoothing;

    }

    public void setTimeConstant(float time) {
        timeConstant = time;
    }

    public double getValue() {
        return value;
    }

    /**
     * A NaN clears the sample window as well as the value, so averaging restarts from scratch on
     * the next real sample.
     */
    public void addSample(double newValue, long now) {
        if (ValueHolder.isNaN(newValue)) {
            clear();
            return;
        }

        if (timeConstant <= 0) {
            value = newValue;
        }
        else {
            updateSamples(newValue, now);
        }
        hasValue = true;
    }

    /**
     * The value becomes 0 while hasValue is kept. After this the array is empty, and the next
     * sample grows it to one slot.
     */
    public void onReset() {
        value = 0;
        if (samples.length > 0) {
            samples = new Sample[0];
        }
    }

    // Stores the sample in a slot older than the time constant and averages the samples still in use.
    void updateSamples(double newValue, long now) {
        // Only the first expired slot takes the new sample. Later expired slots are emptied, so
        // old samples never leak into the mean.
        boolean rolled = false;

        for (int i = 0; (samples != null) && (i < samples.length); i++) {
            if (samples[i] == null) {
                samples[i] = new Sample();
            }
            if (samples[i].timestamp >= now - timeConstant * 1000.0) {
                continue;
            }
            if (!rolled) {
                samples[i].timestamp = now;
                samples[i].value = newValue;
                rolled = true;
            } else {
                samples[i].timestamp = 0;
            }
        }
        // When every slot is still in the window, the array grows to length + length/2 + 1: 2
        // slots become 4, and the new sample goes in the first added slot.
        if (!rolled) {
            // no more samples, add to end.

            Sample[] newSamples = new Sample[samples.length + samples.length / 2 + 1];
            for (int i = 0; i < samples.length; i++) {
                newSamples[i] = samples[i];
            }
            newSamples[samples.length] = new Sample();
            newSamples[samples.length].value = newValue;
            newSamples[samples.length].timestamp = now;

            samples = newSamples;
        }

        // With a 2 s constant, samples of 10 and 20 both within the last 2 s average to 15.
        double total = 0;
        int count = 0;
        for (int i = 0; i < samples.length; i++) {
            if (samples[i] == null) {
                continue;
            }
            if (samples[i].timestamp == 0) {
                continue;
            }
            total += samples[i].value;
            count++;
        }
        if (count <= 0) {
            value = newValue;
        }
        else {
            value = total / count;
        }
    }

    public boolean isValid() {
        return hasValue;
    }

    public double getCurrentValue() {
        return value;
    }

    public float getTimeConstant() {
        return timeConstant;
    }

    /**
     * isUnset checks for a NaN value, while isValid checks the hasValue flag. After onReset the
     * value is 0, so isUnset is false even when no sample ever arrived.
     */
    public boolean isUnset() {
        return ValueHolder.isNaN(value);
    }

    public void clear() {
        onReset();
        value = Double.NaN;
        hasValue = false;
    }
}
