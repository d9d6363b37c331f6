/*
 * Turns a byte stream from an instrument link into named numeric readings and pushes each one to
 * registered listeners as a key and value pair. Bytes are gathered into newline-terminated lines.
 * Each line is routed by its prefix either to one of four comma-separated sentence parsers, which
 * validate an XOR checksum first, or to a parser for four-letter labels with a hex payload.
 * Pressure and temperature are kept as shared state: air density derived from them feeds the
 * airspeed conversions, and pressure samples pass through a rate-limited filter that drives a
 * vertical-speed estimate. Static helpers check checksums, check a device name, and parse a
 * comma-separated settings reply into DeviceSettings.
 */
package app.altair;

import app.bluetooth.NumberParser;
import app.field.SmoothedValue;
import app.field.ValueHolder;
import app.utils.Logger;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Bytes arrive through onData as a link listener. Numeric fields are read with parseHex and
 * parseDecimal from NumberParser, and both return -1 to signal a parse failure.
 */
public class AltairDevice extends NumberParser implements BluetoothLink.DataListener {
    // attributes
    String lastLabel;

    // members
    long lastByteTime = 0L;
    /**
     * Holds lastByteTime as it was when an airspeed field was last decoded. isRecent checks it to
     * decide whether differential pressure should also produce airspeed values.
     */
    long lastTasTime = 0L;
    long lastDiffTime = 0L;
    public boolean enabled = true;

    // constructor
    public AltairDevice() {
		// A maxRate of 1000 is the largest pressure step smoothPressure allows, scaled down by the
		// update rate.
		this.maxDelta = (double)(1000.0F);
		this.maxRate = (double)(1000);
		this.pressureFilter = new SmoothedValue(0.9F);
		this.lastPressure = 0.0D;
		this.pressure = 0D;
		this.altitude = 0D;
		this.varioFilter = new SmoothedValue(1F);
		// A time constant of 5 smooths the measured gap between pressure samples over several
		// updates. smoothPressure reads the result to limit step size, and updateVario reads it to
		// turn altitude change into vertical speed.
		this.rateFilter = new AltairDevice.RateFilter(5F);
		// This sentinel sits below the -99999 check in updateVario, so the first sample only sets
		// the reference altitude and produces no vario value.
		this.lastAltitude = -100000.0D;
    }

    // listener interface
    public interface DataListener {
        void onValue2(String name, double value);
    }
    /**
     * Keys passed to listeners include "PRS", "prs", "alt", "TAS", "EAS", "IAS", "DIF", "VAR",
     * "vario", "TMP", "BAT", "bat_pc", "HUM" and "KEY", plus any matched hex label.
     */
    List<DataListener> listeners = new LinkedList<DataListener>();

    public void addListener(DataListener listener) {
        // Registering the same listener twice has no effect, so each listener gets at most one
        // call per value.
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    public void removeListener(DataListener listener) {
        listeners.remove(listener);
    }

    void notifyListeners(String key, double value)
    {
        // Listeners are called synchronously, in the order they were added, on the thread that
        // delivered the bytes.
        for(DataListener listener : listeners) {
            listener.onValue2(key, value);
        }
    }

    // test device by name
    // return true if device is supported
    public static boolean isDeviceSupported(String name, String address) {
        boolean result = false;
        if(name != null && address != null) {
            boolean names = name.toUpperCase().contains("ALTAIR");
            boolean ver1 = UpdateTask.isSameVersion(DeviceSettings.VERSION, address);
            Logger.logWithTag("device detector", "isSettingsAvailable: " + name + " " + address + " " + names + " " + ver1);
            // Requires "ALTAIR" in the name in any letter case, and a version check from
            // UpdateTask on the address against DeviceSettings.VERSION that passes either as equal
            // or as not older. A null name or address returns false and logs nothing.
            result = names && (ver1 || !UpdateTask.isOlderVersion(address, DeviceSettings.VERSION));
        }
        return result;
    }

    // parse data stream
    void reset() {
        // Drops the partial line. receiveByte calls this when a line would grow past the 2048-byte
        // buffer, so an over-long line is discarded instead of overflowing.
        mode = DataMode.NONE;
        bufferLength = 0;
    }

    public void receiveByte(int value) {
        lastByteTime = System.currentTimeMillis();
        // Both '\r' and '\n' end a line. With "\r\n" the second terminator hands over an empty
        // line (count 0), which matchesPrefix rejects for every prefix.
        if(value != '\n' && value != '\r') {
            if (bufferLength < buffer.length)
                buffer[bufferLength++] = (byte)value;
            else
                reset();
        }
        else {
            parseSentence(buffer, bufferLength);
            bufferLength = 0;
        }
    }

    @Override
    public void onData(byte[] data, int count)
    {
        for(int i = 0; i < count; i++){
            // Adding 256 and masking with 0xff maps a signed byte to 0..255. For example,
            // (byte)0xAA is -86, and (-86 + 256) & 0xff gives 170.
            receiveByte((data[i]) + 256 & 0xff);
        }
    }

    // for devices with primary data packets
    void parseSentence(byte[] buff, int count) {
        // Sentence prefixes are tried before the hex labels. "$AA" and "$XAA" go to the primary
        // field map, "$D" to the secondary map, "$LK8EX1" to the tertiary map, and "$PLKAS" to the
        // airspeed-only map.
        if(matchesPrefix("$AA", buff, count) || matchesPrefix("$XAA", buff, count))
            parseFields(buff, count);
        else if(matchesPrefix("$D", buff, count))
            parseSecondaryFields(buff, count);
        else if(matchesPrefix("$LK8EX1", buff, count))
            parseTertiaryFields(buff, count);
        else if(matchesPrefix("$PLKAS", buff, count))
            parseDiagnosticFields(buff, count);
        else
        {
            // A label line has a three-letter label and one separator character, and the hex
            // payload starts at offset 4. An unknown label ends processing before lastLabel is
            // changed.
            if(matchesPrefix("PRS", buff, count))
                lastLabel = "PRS";
            else if(matchesPrefix("DIF", buff, count))
                lastLabel = "DIF";
            else if(matchesPrefix("TAS", buff, count))
                lastLabel = "TAS";
            else if(matchesPrefix("TMP", buff, count))
                lastLabel = "TMP";
            else if(matchesPrefix("BAT", buff, count))
                lastLabel = "BAT";
            else if(matchesPrefix("YAW", buff, count))
                lastLabel = "YAW";
            else if(matchesPrefix("PIT", buff, count))
                lastLabel = "PIT";
            else if(matchesPrefix("ROL", buff, count))
                lastLabel = "ROL";
            else if(matchesPrefix("KEY", buff, count))
                lastLabel = "KEY";
            else
                return;

            short shift = 4;
            // A -1 result means the payload did not parse. lastLabel has already been updated by
            // then, but nothing is sent.
            double value = parseHex(buff, shift, count - shift);
            double result = 0.0F;

            if(value == -1)
                return;

            if(lastLabel.equals("PRS")) {
                // Accepts only 4 or 5 hex digits after the label, giving a total line length of 8
                // or 9.
                if (count < 8 || count > 9)
                    return;

                // Listeners get the step-limited raw sample as "PRS", while "alt" and "prs" come
                // from the smoothed filter value.
                result = smoothPressure(value);
                notifyListeners("PRS", result);

                altitude = pressureToAltitude(pressureFilter.getCurrentValue());
                notifyListeners("alt", altitude);

                notifyListeners("prs", pressureFilter.getCurrentValue());
                return;
            }
            else if(lastLabel.equals("DIF")) {
                // The payload is differential pressure in 1/256 units. For example, 0x0F00 = 3840
                // gives 15.0.
                diffFilter.onValueChanged(value / 256.0F);
                double diff = diffFilter.getValue();
                // Using two thresholds leaves a band between 14 and 15 where the current time
                // constant is kept. Small readings get heavier smoothing (3), readings above 15
                // get quicker smoothing (1), and the setting does not flip back and forth near one
                // cut-off.
                if (diff < 14.0F)
                    diffFilter.setTimeConstant(3F);
                else if(diff > 15.0F)
                    diffFilter.setTimeConstant(1F);

                double pres = pressureFilter.getCurrentValue();
                if (pres == 0.0F)
                    pres = 101325F;
                // Uses the ideal-gas density p·M/(R·T) with M = 29 g/mol and R = 8.31447, then
                // divides by 1000 to go from grams to kilograms. The result matches airDensity. At
                // 101325 Pa and 15 °C it gives about 1.227 kg/m³.
                double airDens = pres * 29.0D / ((temperature + 273.16D) * 8.31447D);
                airDens /= 1000.0D;

                // Speed is sqrt(2·q/ρ) with the sign of q kept, so negative differential pressure
                // gives negative speed. EAS uses the 1.225 sea-level density, and TAS uses the
                // local density.
                double eas = Math.sqrt(2.0D * Math.abs(diff) / 1.225D) * (diff >= 0 ? 1 : -1);
                double tas = Math.sqrt(2.0D * Math.abs(diff) / airDens) * (diff >= 0 ? 1 : -1);
                notifyListeners("DIF", diff);
                // True airspeed below 5.5555… is reported as 0.
                notifyListeners("TAS", (tas >= 5.555555555555555D ? tas : 0.0D));
                notifyListeners("EAS", eas);
                notifyListeners("IAS", eas);
                return;
            }
            else if(lastLabel.equals("TMP")) {
                // A positive value is accepted only when the line has 7 or fewer bytes, a negative
                // value only when it has 8 or fewer, and zero always. An accepted value is divided
                // by 16, so 0x0190 = 400 would give 25.0.
                if ((value <= 0.0D || count <= 7) && (value >= 0.0D || count <= 8)){
                    temperature = value / 16.0D;
                    notifyListeners("TMP", temperature);
                }
                return;
            }
            else if(lastLabel.equals("BAT")) {
                double proz =  0.0D;
                // Readings are millivolts. Values outside 0..5000, or lines longer than 8 bytes,
                // are dropped.
                if (value < 0.0D || value > 5000.0D || count > 8)
                    return;
                // rough charge estimate
                if (value > 3900.0D)
                    proz = 70 + (value - 3900.0D) / 10.0D;
                else if (value > 3600.0D)
                    proz = 4 + (value - 3600.0D) * 66.0D / 300.0D;
                else if (value > 3500.0D)
                    proz = 0.04D * (value - 3500.0D);

                // Above 3900 mV the first branch climbs 1 % per 10 mV, so 4200 mV gives 100 and
                // 4400 mV would give 120, which is capped here. For a mid-range case, 3750 mV
                // gives 4 + 150·66/300 = 37, and 3500 mV or less stays at 0.
                if (proz > 100.0D)
                    proz = 100.0F;


                notifyListeners("BAT", value / 1000.0D);
                notifyListeners("bat_pc", proz);
                return;
            }
            else if(lastLabel.equals("TAS")) {
                // Dividing by 3.6 changes km/h to m/s, so 72 becomes 20.
                notifyListeners( "TAS", value / 3.6D);
                return;
            }

            // PIT, ROL, YAW and KEY values are sent unscaled under their label. A TAS line never
            // reaches this point because it returns above.
            notifyListeners(lastLabel, value);
        }
    }

    boolean matchesPrefix(String prefix, byte[] buff, int count) {
        // The line must be longer than the prefix, so a line that is exactly the prefix, with no
        // payload, never matches.
        if(count <= prefix.length())
            return false;
        for(int i = 0; i < prefix.length(); i++) {
            if(prefix.charAt(i) != buff[i])
                return false;
        }
        return true;
    }

    private void parseFields(byte[] buff, int count)
    {
        // A bad checksum drops the whole sentence before any field is sent to listeners.
        if(!isChecksumValid(buff, count))
            return;
        int type = 0;
        int offset = 0;
        // Each ',' or '*' closes a field and gives it the next index. Index 0 is the message ID,
        // which no case handles. For "$AA,101325,12*hh", field 1 (pressure) is "101325" and field
        // 2 (vario) is "12".
        for(int pos = 0; pos < count; pos++)
        {
            // skip first field (message ID)
            // stop on checksum char
            if(buff[pos] == ',' || buff[pos] == '*') {
                dispatchByType(type++, buff, offset, pos - offset);
                offset = pos + 1;
            }
        }
    }

    private void dispatchByType(int type, byte[] buff, int pos, int len) {
        // Empty fields (",,") are skipped, but they still use up an index, so later fields keep
        // their positions.
        if(len <= 0)
            return;
        switch(type)
        {
        case 1: handlePressure(buff, pos, len);
            break;
        case 2: handleVariometer(buff, pos, len);
            break;
        // A factor of 0.2777… equals 1/3.6, which converts km/h to m/s.
        case 3: handleAirspeed(buff, pos, len, 0.2777777777777778D);
            break;
        case 4: handleTemperature(buff, pos, len);
            break;
        case 5: handleBattery(buff, pos, len);
            break;
        case 6: handleKey(buff, pos, len);
            break;
        case 7: handleHumidity(buff, pos, len);
            break;
        case 8: handleDifferentialPressure(buff, pos, len);
            break;
        }
    }

    // handle numeric field by its type

    private void handlePressure(byte[] buff, int pos, int len) {
        double value = parseDecimal(buff, pos, len);
        if(value == -1)
            return;
        pressure = value;
        // A raw sample here goes past smoothPressure, so it does not feed the vario estimate or
        // the pressure filter. "PRS" and "prs" carry the same value.
        altitude = pressureToAltitude(pressure);
        notifyListeners("PRS", pressure);
        notifyListeners("prs", pressure);
        notifyListeners("alt", altitude);
    }

    private void handleAirspeed(byte[] buff, int pos, int len, double ratio)
    {
        double value = parseDecimal(buff, pos, len);
        if(value == -1)
            return;
        // Records when airspeed was last received, in the same clock as lastByteTime.
        // handleDifferentialPressure uses it to decide whether to send its own airspeed values.
        lastTasTime = lastByteTime;
        double tas = value * ratio;
        notifyListeners("TAS", tas);
        // EAS = TAS * sqrt(rho / 1.225), so at lower density EAS comes out below TAS.
        double eas = tas * Math.sqrt(currentDensity() / 1.225D);
        notifyListeners("EAS", eas);
        notifyListeners("IAS", eas);
    }

    private void handleVariometer(byte[] buff, int pos, int len) {
        double value = parseDecimal(buff, pos, len);
        if(value == -1)
            return;
        // The field is in tenths, so 12 becomes 1.2.
        notifyListeners("VAR", value / 10.0D);
    }

    private void handleDifferentialPressure(byte[] buff, int pos, int len) {
        double value = parseDecimal(buff, pos, len);
        if(value == -1)
            return;;
        lastDiffTime = lastByteTime;
        notifyListeners("DIF", value);
        // combine
        if(isRecent(lastTasTime)) {
            double density = currentDensity();
            double eas = Math.sqrt(2.0D * Math.abs(value) / 1.225D) * (value >= 0 ? 1 : -1);
            double tas = Math.sqrt(2.0D * Math.abs(value) / density) * (value >= 0 ? 1 : -1);
            notifyListeners("TAS", (tas >= 5.555555555555555D ? tas : 0.0D));
            notifyListeners("EAS", eas);
            notifyListeners("IAS", eas);
        }
    }

    private void handleTemperature(byte[] buff, int pos, int len) {
        double value = parseDecimal(buff, pos, len);
        if(value == -1)
            return;;
        // Overwrites the temperature that the density calculations use, so it affects later
        // airspeed values.
        temperature = value;
        notifyListeners("TMP", temperature);
    }

    private void handleKey(byte[] buff, int pos, int len) {
        double value = parseDecimal(buff, pos, len);
        if(value == -1)
            return;;
        notifyListeners("KEY", value);
    }

    private double currentDensity()
    {
        // Falls back to 101325 Pa inside airDensity while no pressure has been stored.
        return airDensity(pressure, temperature);
    }

    private void handleHumidity(byte[] buff, int pos, int len) {
        double value = parseDecimal(buff, pos, len);
        if(value == -1)
            return;;
        lastDiffTime = lastByteTime;
        notifyListeners("HUM", value / 100.0D);    // percent -> fraction
    }

    /* *************************
     *   secondary fields set  *
     ***************************/

     private void parseSecondaryFields(byte[] buff, int count)
     {
         if(!isChecksumValid(buff, count))
             return;
         int type = 0;
         int offset = 0;
         for(int pos = 0; pos < count; pos++)
         {
             // skip first field (message ID)
             // stop on checksum char
             if(buff[pos] == ',' || buff[pos] == '*') {
                 // In "$D" sentences, field 1 is vario, field 2 pressure, field 4 airspeed in km/h
                 // and field 5 temperature. Fields 3 and above 5 are ignored.
                 dispatchByTypeAlt(type++, buff, offset, pos - offset);
                 offset = pos + 1;
             }
         }
     }

     private void dispatchByTypeAlt(int type, byte[] buff, int pos, int len) {
         if(len <= 0)
             return;
         switch(type)
         {
         case 1: handleVariometer(buff, pos, len);
             break;
         case 2: handlePressure(buff, pos, len);
             break;
         case 4: handleAirspeed(buff, pos, len, 0.2777777777777778D);
             break;
         case 5: handleTemperature(buff, pos, len);
             break;
         }
     }

    /* *************************
     *    tertiary fields set  *
     ***************************/

     private void parseTertiaryFields(byte[] buff, int count)
     {
         if(!isChecksumValid(buff, count))
             return;
         int type = 0;
         int offset = 0;
         for(int pos = 0; pos < count; pos++)
         {
             // skip first field (message ID)
             // stop on checksum char
             if(buff[pos] == ',' || buff[pos] == '*') {
                 dispatchByTypeGroup(type++, buff, offset, pos - offset);
                 offset = pos + 1;
             }
         }
     }

     private void dispatchByTypeGroup(int type, byte[] buff, int pos, int len) {
         if(len <= 0)
             return;
         switch(type)
         {
         // In "$LK8EX1" sentences, field 1 is pressure, field 3 vario in cm/s, field 4 temperature
         // and field 5 battery. Field 2 is ignored.
         case 1: handlePressure(buff, pos, len);
             break;
         case 3: handleVariometerHighRes(buff, pos, len);
             break;
         case 4: handleTemperature(buff, pos, len);
             break;
         case 5: handleBattery(buff, pos, len);
             break;
         }
     }
     private void handleVariometerHighRes(byte[] buff, int pos, int len) {
         double value = parseDecimal(buff, pos, len);
         if(value == -1)
             return;;
         notifyListeners("VAR", value / 100.0D);     // cm/sec -> m/sec
     }

     /* *************************
      *   diagnostic fields set *
      ***************************/

     private void parseDiagnosticFields(byte[] buff, int count)
     {
         if(!isChecksumValid(buff, count))
             return;
         int type = 0;
         int offset = 0;
         for(int pos = 0; pos < count; pos++)
         {
             // skip first field (message ID)
             // stop on checksum char
             if(buff[pos] == ',' || buff[pos] == '*') {
                 dispatchRate(type++, buff, offset, pos - offset);
                 offset = pos + 1;
             }
         }
     }

     private void dispatchRate(int type, byte[] buff, int pos, int len) {
         if(len <= 0)
             return;
         switch(type)
         {
         case 1:
             // In "$PLKAS" sentences only field 1 is read, as airspeed in tenths, so 123 becomes
             // 12.3.
             handleAirspeed(buff, pos, len, 0.1);
             break;
         }
     }


     /* ***************
      *   pressure    *
      *****************/

     SmoothedValue pressureFilter;
     private final double maxDelta;
     private final double maxRate;
     double lastPressure;

     double pressure;
     double altitude;


     // Funnel filter with dynamic bounds
     double smoothPressure(double pressure) {
         // filtered interval between updates (sec)
         double interval = rateFilter.getInterval();
         // rateFilter holds the smoothed interval between updates in seconds, so rate is updates
         // per second. Before any interval is measured (interval <= 0), rate is 1 and no clamping
         // happens.
         double rate = interval <= 0 ? 1.0D : 1.0D/interval;
             if(rate > 1.0D) {
                 // limit the pressure step when updates come more often than once a second
                 double delta = pressure - lastPressure;
                 // With rate above 1 per second, maxRate/rate is below maxRate. For example, at
                 // one sample every 0.1 s the rate is 10, the step limit is 100, and a jump from
                 // 101300 to 101500 is cut to 101400.
                 double safeDelta = maxRate / rate;
                 if(safeDelta > maxRate)
                     safeDelta = maxRate;
                 if(Math.abs(delta) > safeDelta) {
                     pressure = delta > 0 ? lastPressure + safeDelta : lastPressure - safeDelta;
                 }
             }
         // Both the filter and lastPressure get the clamped sample, so the next step limit is
         // measured from it.
         pressureFilter.onValueChanged(pressure);
         // Passes the altitude field as it stands. The hex PRS branch recomputes altitude only
         // after this returns, so the vario works from the altitude of the preceding sample.
         updateVario(altitude);
         lastPressure = pressure;
         return pressure;
     }


     /* *************
      *   battery   *
      ***************/

     private void handleBattery(byte buff[], int pos, int len) {
         double value = parseDecimal(buff, pos, len);
         if(value == -1)
             return;
         // Sent unscaled, unlike the hex BAT label, which converts millivolts to volts and adds a
         // percentage.
         notifyListeners("BAT", value);
     }


     /* ***************
      *  differences  *
      *****************/
     // differential pressure
     SmoothedValue diffFilter = new SmoothedValue();
     // temperature
     double temperature = 0;


     public static double airDensity(double pressure, double temperature)
     {
         // Zero is treated as "no pressure yet" and replaced by the standard 101325 Pa, so the
         // density never becomes zero. That keeps the sqrt(2q/ρ) divisions finite.
         if(pressure == 0.0D)
             pressure = 101325D;
         double airDens = pressure * 29.0D / ((temperature + 273.16D) * 8.31447D) / 1000.0D;
         return airDens;
     }

     /* ****************
      *   utilities    *
      ******************/

     boolean isRecent(long time) {
         // Times are compared with the last received byte, not the wall clock. A reading counts as
         // recent for 30 s of continued stream time, and stays that way if the stream stops.
         return time > lastByteTime - 30000L;        // records less that 30 sec ago
     }

     /* ****************
      *   checksum     *
      ******************/

     public static int computeChecksum(byte[] buff, int pos, int size)
     {
         int checksum = 0;
         for(int i = pos; i < pos + size; i++)
         {
             // XOR of every byte up to the first '*' or the end of the range, masked to 0..255.
             // This is the usual NMEA-style sentence checksum.
             if(buff[i] == '*')
                 return checksum & 0xff;
             checksum ^= buff[i];
         }
         return checksum & 0xff;
     }

     public static boolean isChecksumValid(byte[] buff, int count)
     {
         short offset = 0;
         boolean skipFirst = false;
         for(int i = 0; i < count; i++)
         {
             // try to detect '$' sign (not a part of the checksum)
             if(i == 0 && buff[i] == '$')
                 skipFirst = true;
             // check for consistence
             if(buff[i] == '*')
             {
                 // require extra 2 places for checksum
                 if(i + 2 >= count)
                     return false;
                 // Any two characters after '*' that do not parse as hex make the sentence
                 // invalid.
                 long checksum = parseHex(buff, i + 1, 2);

                 if (checksum == -1L)
                     return false;
                 long checksum2 = computeChecksum(buff, offset + (skipFirst ? 1 : 0), i - offset);
                 if(checksum2 != checksum)
                     return false;
             }
         }
         return true;
     }

     public static boolean isChecksumValidAt(byte[] buff, int offset, int count)
     {
         // A null buffer, or a range running past its end, is rejected before any indexing.
         if(buff == null || buff.length < offset + count)
             return false;
         for(int i = offset; i < offset + count; i++)
         {
             // check for consistence
             if(buff[i] == '*')
             {
                 // require extra 2 places for checksum
                 if(i - offset + 2 >= count)
                     return false;
                 // Unlike isChecksumValid, this does not skip a leading '$', so the range must
                 // start just after it.
                 long checksum = parseHex(buff, i + 1, 2);

                 if (checksum == -1L)
                     return false;
                 long checksum2 = computeChecksum(buff, offset, i - offset);
                 if(checksum2 != checksum)
                     return false;
             }
         }
         return true;
     }


     public static class RateFilter extends ValueHolder {
         SmoothedValue filter;
         long lastTime = 0L;

         public RateFilter() {
             filter = new SmoothedValue();
             filter.setTimeConstant(1F);
         }

         public RateFilter(float timeConstant) {
             filter = new SmoothedValue();
             filter.setTimeConstant(timeConstant);
         }

         /**
          * Returns the smoothed interval in seconds between calls of update(), which stores its inverse.
          */
         double getInterval() {
             // Measured intervals are in seconds. This reads the smoothed value, which stays at
             // whatever the filter starts with until update has run.
             double value = filter.getValue();
             return value;
         }

         // update value expected by caller
         double update() {
             long time = System.currentTimeMillis();
             // On the first call lastTime equals the current time, so the first interval fed to
             // the filter is 0 s.
             if(lastTime == 0L)
                 lastTime = time;
             if(lastTime > 0L)
                 filter.onValueChanged( (double)(time - lastTime) / 1000D );
             lastTime = time;
             double value = filter.getValue();
             // The value held is the sample rate in Hz, the inverse of the smoothed interval. For
             // example, 0.2 s gives 5.0, and a zero interval gives 0 instead of dividing by zero.
             setValue(value > 0 ? 1.0D / value : 0.0D);
             return this.getValue();
         }

     }

     /* **************************
      *       variometer         *
      ****************************/

     SmoothedValue varioFilter;
     RateFilter rateFilter;
     // variometer
     double lastAltitude;

     // get altitude from pressure (ISA model)
     public static double pressureToAltitude(double pressure) {
         double alt;
         double dz = 44330.77D;
         double alpha = 0.1902632D;
         double kpa = 101326D;
         // This is the barometric formula h = 44330.77·(1 − (p/p0)^0.1902632). At p = p0 it gives
         // 0 m, and at 89876 Pa it gives about 1000 m.
         alt = 0 + dz * (1 - Math.pow(pressure / kpa, alpha));
         return alt;
     }

     // vertical speed from altitude changes
     void updateVario(double altitude)
     {
         // The interval is updated on every pressure sample, including the first, so the interval
         // estimate starts building before vertical speed is computed.
         rateFilter.update();

         if(lastAltitude < -99999.0D) {
             lastAltitude = altitude;
             return;
         }
         // Altitude change over the smoothed sample interval gives metres per second. For example,
         // a rise of 0.5 m over 0.25 s gives 2.0, which is then smoothed and sent as "vario".
         double rate = altitude - lastAltitude;
         double interval = rateFilter.getInterval();
         if(interval > 0.0D) {
             rate = interval <= 0.0D ? rate : rate / interval;
             varioFilter.onValueChanged(rate);
             notifyListeners("vario", varioFilter.getValue());
         }
         lastAltitude = altitude;
     }

     /* ***************
      *   settings    *
      *****************/

     DataMode mode = DataMode.NONE;
     /**
      * Size limit for one line. receiveByte discards longer lines through reset.
      */
     byte[] buffer = new byte[2048];
     int bufferLength = 0;
     long packetTime = 0L;
     boolean packetReady = false;

     enum DataMode {
         NONE,
         SPD,
         PRS,
         TMP,
         EAS,
         DIF,
         ADC,
         PARAM_DEC,
         PARAM_HEX
     }

     static class DeviceSettings {
         /**
          * Version string that isDeviceSupported compares a device against.
          */
         public static String VERSION  = "1.14";
         byte version = 0;
         byte keyPower = 0;
         byte keySound = 0;
         byte keyBtPower = 0;
         byte keyPitot = 0;
         /**
          * 0x7fffffff marks a setting that was not filled in. parseSettings writes the same marker
          * for tokens that fail to parse.
          */
         int volume = 0x7fffffff;
         int climbThreshold = 0x7fffffff;
         float sinkThreshold = 0x7fffffff;
         byte keyConfig = 0;
         short extraSetting = 0;
         byte sensitivity = 0;
         long flags = 0x7fffffff;
         byte extra = 0;

     }

     public static DeviceSettings parseSettings(byte[] buffer, int length)
     {
         Logger.logWithTag("device detector", "read settings");
         String str = null;
         try {
             str = new String(buffer, 0, length, "UTF-8");
         } catch (UnsupportedEncodingException e) {
             Logger.logWithTag("device detector", "FAILED converting to UTF-8 string");
             e.printStackTrace();
             return null;
         }
         Logger.logWithTag("device detector", str);

         int[] params = null;
         // hex params
         String[] tokens = str.split(",");
         if(tokens.length < 3)
             return null;
         params = new int[tokens.length - 2];
         // For a "CFG" reply, slot 0 is forced to 0x10 and slot i is read from token i+3. The loop
         // stops before slot tokens.length − 4, so with 21 tokens slots 1..16 are filled and slots
         // 17 and 18 keep 0.
         if(tokens.length >= 4 && "CFG".equals(tokens[1])) {
             params[0] = 0x10;
             for (int i = 1; i < tokens.length - 4; i++) {
                 String token = tokens[i + 3];
                 // Empty tokens leave their slot at 0, while tokens that fail to parse get the
                 // 0x7fffffff marker.
                 if (token != null && token.length() > 0) {
                     try {
                         params[i] = (int) NumberParser.parseHex(token);
                     } catch (Exception e) {
                         Logger.logWithTag("device detector", String.format(Locale.US, "param %d: %s - undefined", i, token));
                         params[i] = 0x7fffffff;
                     }
                 }
             }
         } else {
             for (int i = 0; i < tokens.length - 2; i++) {
                 String token = tokens[i + 1];
                 if (token != null && token.length() > 0) {
                     try {
                         params[i] = (int) NumberParser.parseHex(token);
                     } catch (Exception e) {
                         Logger.logWithTag("device detector", String.format(Locale.US, "param %d: %s - undefined", i, token));
                         params[i] = 0x7fffffff;
                     }
                 }
             }
         }

         DeviceSettings settings = new DeviceSettings();
         if(params.length < 1)
         {
             Logger.logWithTag("device detector", "params not found");
             return null;
         }
         settings.version = (byte)params[0];
         // Named fields are filled only for version 0x10 with at least 18 slots. Otherwise
         // everything but version keeps its default.
         if (settings.version == 0x10 && params.length >= 18) {
             settings.keyPower = (byte) params[1];
             settings.keySound = (byte) params[2];
             settings.keyBtPower = (byte) params[3];
             settings.keyPitot = (byte) params[4];
             settings.volume = params[5];
             settings.climbThreshold = params[6];
             // special case, uninitialized sink threshold value
             settings.sinkThreshold = params[7] == 0x7fffffff ? 0x7fffffff : params[7] / 10.0F;
             settings.keyConfig = (byte) params[8];
             // Joins two byte-sized slots into one value, high byte first. Slots 0x01 and 0x2C
             // give 0x012C = 300.
             settings.extraSetting = (short) (params[9] << 8 | params[10]);
             settings.sensitivity = (byte) params[11];
             // Packs slots 13 to 16 into one value with shifts of 27, 16, 8 and 0.
             settings.flags = params[13] << 27 | params[14] << 16 | params[15] << 8 | params[16];
             settings.extra = (byte) params[17];
         }

         Logger.logWithTag("device detector", String.format(Locale.US, "param versin: %d", settings.version));
         Logger.logWithTag("device detector", String.format(Locale.US, "param volume: %d", settings.volume));
         Logger.logWithTag("device detector", String.format(Locale.US, "param climb threshold: %d", settings.climbThreshold));
         Logger.logWithTag("device detector", String.format(Locale.US, "param sink threshold: %.1f", settings.sinkThreshold));
         Logger.logWithTag("device detector", String.format(Locale.US, "param sensitivity: %d", settings.sensitivity));
         Logger.logWithTag("device detector", String.format(Locale.US, "param key_config: %s", toHexPair(settings.keyConfig)));
         Logger.logWithTag("device detector", String.format(Locale.US, "param key power: %s", toHexPair(settings.keyPower)));
         Logger.logWithTag("device detector", String.format(Locale.US, "param key sound: %s", toHexPair(settings.keySound)));
         Logger.logWithTag("device detector", String.format(Locale.US, "param key bt_pow: %s", toHexPair(settings.keyBtPower)));
         Logger.logWithTag("device detector", String.format(Locale.US, "param key pitot: %s", toHexPair(settings.keyPitot)));

         return settings;
     }

     public static char toHexDigit(int value)
     {
         // Maps 0..9 to '0'..'9' and 10..15 to 'A'..'F'. Values above 15 are not masked here.
         return (char)(value <=9 ? '0' + value : 'A' + value - 10);
     }

     public static String toHexPair(int value)
     {
         // Prints the low eight bits as two uppercase hex digits. 0x3C gives "3C", and a negative
         // byte such as -1 gives "FF".
         return "" + toHexDigit((value >> 4) & 0x0f) + toHexDigit(value & 0x0f);
     }


     public static boolean isSettingsHeader(byte[] buffer, int length)
     {
         // A settings reply is recognised by a leading "#AA". Both the reported length and the
         // real buffer size must exceed 2 before indexing.
         return length > 2 && buffer.length > 2 && buffer[0] == '#' && buffer[1] == 'A' && buffer[2] == 'A';
     }

}
