/*
 * Reads an OpenAir airspace file in 1024-byte chunks, splits it into lines and builds one OpenAir
 * object per AC line, filling in its name, altitude limits, polygon points, circle center and
 * radius from the lines that follow it. Load drives parse, which hands each complete line to
 * parseLine and keeps the unfinished end of a chunk in the static tmp buffer until the next chunk
 * arrives. Because tmp and tmp_length are static, one Load must finish before another starts.
 * Coordinates, altitudes and numbers are read straight from bytes by the helper parsers below,
 * with no String conversion.
 */
package vario.navigation;

import gps.coordinate;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static gps.coordinate.r2d;
import static java.lang.Math.abs;

public class OpenAir{

    /**
     * Each AN line appends its text here, so two AN lines in one airspace are concatenated.
     */
    public String   name="";            // AN

    /**
     * Set in meters by parseAltitude. It stays 0 when there is no AH line or the line is shorter
     * than 4 bytes.
     */
    public float h=0;                    // AH high limit
    public float l=0;                    // AL low limit
    /**
     * Meters. DC gives nautical miles, so "DC 2.5" stores 4630.
     */
    public float radius=0;               // DC<Radius>
    /**
     * 0.0f/0.0f evaluates to NaN, and NaN compares unequal to everything, itself included, so it
     * can only be detected with Float.isNaN.
     */
    public static final float NO_ALTITUDE = 0.0f/0.0f;

    /**
     * Set by a "V X=" line whose coordinate parses. It stays null otherwise.
     */
    public coordinate c=null;           // V X=<center>
    
    /**
     * Holds one point per DP line that parses, in file order.
     */
    public List<coordinate> zone=new ArrayList<>();        // DP points

    /**
     * Loads the airspaces of an OpenAir file.
     * @param file_name file to read
     * @return parsed airspaces
     */
    public static List<OpenAir> Load(String file_name) throws IOException{
        FileInputStream in=new FileInputStream(file_name);
        // Chunk boundaries fall anywhere, so one line can be split across two reads. parse carries
        // the split part over in tmp.
        byte[] buf=new byte[1024];
        
        List<OpenAir> faf_list=new ArrayList<>();
        
        int readed;
        OpenAir faf=null;
        // Clears any tail left by an earlier Load, so it is not glued onto the first line of this
        // file.
        tmp_length = 0;
        // The current airspace is threaded through the calls, so lines after a chunk boundary
        // still update the airspace opened before it. An airspace is added to the list as soon as
        // its AC line is seen, and later lines modify that same object.
        for (readed = in.read(buf); readed > 0; readed = in.read(buf)) {
            faf=OpenAir.parse(faf_list, faf, buf, readed);
        }   
        // parse a last line that has no line end
        if (tmp_length>0){
            OpenAir new_faf=parseLine(faf, tmp, 0, tmp_length);
            if (new_faf!=null) faf_list.add(new_faf);
            tmp_length = 0;
        }
        in.close();
        
        return faf_list;
    }

    /**
     * The combined carried-over line is capped at tmp.length bytes by the completion loop in
     * parse.
     */
    static byte tmp[] = new byte[1024];	// unfinished line carried over from the previous chunk
    static int tmp_length = 0;
    /**
     * CR, LF and NUL all end a line. A CRLF pair therefore yields an empty line between them, and
     * parse never passes that on.
     */
    static boolean is_endl(byte b){
        return (b=='\n' || b=='\r' || b==0);
    }
    
    /**
     * Returns the current airspace, which the caller passes back in with the next chunk.
     */
    static OpenAir parse(List<OpenAir> faf_list, OpenAir faf, byte[] buf, int length){
        byte b;
        boolean is_new_line_started = false;
        int offset = 0;

        // complete the line left over from the previous chunk
        if (tmp_length>0){
            // Appends the start of this chunk to the stored tail, up to the first line end.
            // Example: tail "AN Al" and a chunk beginning "ps\nAL" give "AN Alps", with offset 2
            // on the '\n'. The main loop then starts at that line end and only moves offset.
            for(;  offset < length && 
                    tmp_length+offset < tmp.length && 
                    !is_endl(buf[offset]);
                    offset++)
            {
                tmp[tmp_length+offset]=buf[offset];
            }			
            OpenAir new_faf=parseLine(faf, tmp, 0, tmp_length+offset);
            if (new_faf!=null){
                faf_list.add(new_faf);
                faf = new_faf;
            }
        }

        int i;
        // is_new_line_started is true from the first non-end byte of a line until its end byte,
        // and offset marks where the line began.
        for(i = offset; i < length; i++){            
            if (is_endl(buf[i])){
                // Consecutive end bytes only move offset, so empty lines never reach parseLine.
                if (!is_new_line_started) offset = i;
                else{	// end of a line
                    OpenAir new_faf=parseLine(faf, buf, offset, i-offset);
                    is_new_line_started = false;
                    if (new_faf!=null){
                        faf_list.add(new_faf);
                        faf = new_faf;
                    }
                    offset = i+1;
                }
            }else{
                if (!is_new_line_started) offset = i;	// start of a line
                is_new_line_started=true;
            }
        }	
        // When the chunk ends inside a line, offset is that line's start. Because an end byte
        // would have closed the line, the tail copied below holds no end bytes.
        if (!is_new_line_started) offset = length;	// no unfinished line to keep
        for(i = 0; i < length-offset; i++){
            b = buf[i+offset];
            if (!is_endl(b)) tmp[i]=b;
        }
        tmp_length = length-offset;
        return faf;
    }
    
    // returns a new airspace for an AC line, otherwise fills in the current one
    static OpenAir parseLine(OpenAir faf, byte[] buf, int offset, int length){
        OpenAir air=null ;
        if (length>=2){
            // AC
            if( 	buf[offset+0] == 'A' &&
                    buf[offset+1] == 'C')
            {
                air = new OpenAir();
            }
            else if (faf==null) {}	// no airspace started yet
            else{
                // AN
                if (	buf[offset+0] == 'A' &&
                        buf[offset+1] == 'N')
                {
                    // The text starts at index 3, skipping "AN" and one separator.
                    for(int i = 3; i < length; i++){
                        faf.name += (char)(buf[i+offset] & 0xFF);
                    }
                }
                // AH
                else if(	buf[offset+0] == 'A' &&
                        buf[offset+1] == 'H')
                {
                    // A bare "AH" or "AH " leaves the previous value in place.
                    if (length>=4)
                        faf.h=parseAltitude(buf, offset+3, length-3);
                }
                // AL
                else if( 	buf[offset+0] == 'A' &&
                        buf[offset+1] == 'L')
                {
                    if (length>=4)
                        faf.l=parseAltitude(buf, offset+3, length-3);
                }
                // DP 38:44:55N 009:06:21W
                else if( 	buf[offset+0] == 'D' &&
                        buf[offset+1] == 'P')
                {
                    coordinate c=new coordinate();
                    boolean res;
                    // Skips "DP " before the coordinate text. If parsing fails, no point is added.
                    res=parseCoordinate(buf, offset+3, length-3, c);
                    if (res) faf.zone.add(c);
                }
                // V X=
                else if( 	buf[offset+0] == 'V' &&
                        buf[offset+1] == ' ' &&
                        buf[offset+2] == 'X' &&
                        buf[offset+3] == '=')
                {
                    coordinate c=new coordinate();
                    boolean res=parseCoordinate(buf, offset+4, length-4, c);
                    if (res) faf.c=c;
                }
                // DC radius in nautical miles
                else if( 	buf[offset+0] == 'D' &&
                        buf[offset+1] == 'C' &&
                        buf[offset+2] == ' ')
                {
                    // Nautical miles to meters.
                    faf.radius=(float)parseDouble(buf, offset+3, length-3)*1852;
                }
            }
        }
        return air;
    }	//parseLine	
    
    static enum STATE {NA, started, ended, finished};
    /**
     * parseCoordinate uses only DD, MI and SS.
     */
    static enum POS {DD, MI, SS, lt_dd, lt_mi, lt_ss, ln_dd, ln_mi, ln_ss, Unknown};
    
    /**
     * Moves one field on at each ':'. DD goes to MI and MI goes to SS. From SS the result is
     * Unknown, so a digit in a fourth field makes parseCoordinate return false.
     */
    static POS nextPos(POS pos){
        POS new_pos = POS.Unknown;
        switch(pos){
            case DD: new_pos=POS.MI; break;
            case MI: new_pos=POS.SS; break;
            case lt_dd: new_pos=POS.lt_mi; break;
            case lt_mi: new_pos=POS.lt_ss; break;
            case lt_ss: new_pos=POS.ln_dd; break;
            case ln_dd: new_pos=POS.ln_mi; break;
            case ln_mi: new_pos=POS.ln_ss; break;
        }
        return new_pos;
    }

    // Parses coordinates such as "48:42:34N 030:09:22W" or "48:42.345 N 030:09.222 w"
    public static boolean parseCoordinate(byte buf[], int offset, int length, coordinate crd){
        POS pos=POS.DD;
        double dd, mi, ss;
        dd = mi = ss = 0;
        double lat, lon;
        lat = lon = 0;

        byte c;
        boolean isLat=true;
        boolean started=false;
        boolean ended=false;
        boolean finished=false;
        // 0 outside a fraction. Otherwise it is the divisor for the next fractional digit: 10,
        // 100, 1000 and so on.
        double isPoint=0.0;

        for(int i = offset; i < offset+length; i++){

            c=buf[i];
            if (is_digit(c)){
                if (!started) started=true;;

                // A digit after a latitude closed by a space starts the longitude, so the N/S
                // letter is optional.
                if (isLat && ended){
                    pos=POS.DD;
                    isLat=false;
                    started=true;
                    ended=false;
                    finished=false;
                    isPoint=0;
                }
                switch(pos){
                case DD: // dd
                    if (isPoint==0){
                        dd *= 10;
                        dd += (c-'0');
                    }else{  // dd.
                        // Example for minutes "42.345": 42 is read first. Then the '.' sets the
                        // divisor to 10 and 3/10 + 4/100 + 5/1000 are added, giving 42.345.
                        dd += (c-'0')/isPoint;
                        isPoint*=10;
                    }
                    break;
                case SS: // ss
                    if (isPoint==0){
                        ss *= 10;
                        ss += (c-'0');
                    }else{
                        ss += (c-'0')/isPoint;
                        isPoint*=10;
                    }
                    break;
                case MI: // mi
                    if (isPoint==0){
                        mi *= 10;
                        mi += (c-'0');
                    }else{
                        mi += (c-'0')/isPoint;
                        isPoint*=10;
                    }
                    break;
                default:
                    return false;
                }
            }else{
                // Only the first space after a value stores it. Every space resets the fields for
                // the next value.
                if (c==' '){
                    if (!started) continue;
                    if (!ended){
                        ended=true;
                        if (isLat) lat = mi/60 + dd + ss/60/60;
                        else lon = mi/60 + dd + ss/60/60;
                    }
                    pos=POS.DD;
                    dd = mi = ss = 0;
                    isPoint=0;
                    continue;
                }
                // If a space already stored the latitude, only the sign is applied here. S negates
                // it.
                if (c=='N' || c=='n' || c=='S' || c=='s'){
                    if (!isLat) return false;
                    if (!ended){
                        lat = mi/60 + dd + ss/60/60;
                        POS pos2 = POS.DD;
                        dd = mi = ss = 0;
                        isPoint=0;
                    }

                    if (c=='S' || c=='s') lat=-lat;
                    pos=POS.DD;
                    isLat=false;
                    started=false;
                    ended=false;
                    finished=false;
                    continue;
                }else if (c=='E' || c=='e' || c=='W' || c=='w'){
                    if (isLat) return false;
                    if (!ended){
                        lon = (mi)/60 + dd + ss/60/60;
                        POS pos2 = POS.DD;
                        dd = mi = ss = 0;
                        isPoint=0;
                    }
                    pos=POS.DD;
                    if (c=='W' || c=='w') lon=-lon;
                    // finished ends the loop at the check below, so any text after E/W is ignored.
                    finished=true;
                }else if (c==':'){
                    pos=nextPos(pos);
                    isPoint=0;
                }else if (c=='.'){
                    isPoint=10;
                }
            }
            if (!isLat && finished) break;
        }

        // The degrees are stored through coordinate.d2r. The test reads them back through r2d.
        crd.lat = coordinate.d2r(lat);
        crd.lon = coordinate.d2r(lon);

        return true;
    }	//parseCoordinate

    // Parses altitudes such as "FL145", "1500 ft" or "1500"; returns meters
    static float  parseAltitude(byte buf[], int offset, int length){
        int i, alt;
        byte c;
        alt = 0;
        boolean is_num=true;
        boolean is_ft=false;
        // 0 - no prefix, 1 - 'F' read, 2 - "FL" read
        int state=0;
        for(i = offset; i < offset+length; i++){
            c = buf[i];
            if (i==offset && (c=='F' || c=='f')) {
                state=1; continue;
            }
            if (i==offset+1 && (c=='l' || c=='L')) {
                state=2; continue;
            }
            if (is_num && !is_digit(c)) {
                is_num = false;
            }
            if (is_num){
                alt *= 10;
                alt += c - '0';
            }
            else if (c!=' ' && (c=='f' || c=='F')) {
                is_ft=true; break;
            }
        }

        float f_alt=alt;
        // The int cast drops the fractional meters for flight levels only.
        if (state==2) f_alt=(int)(f_alt*30.48f);	// flight level, hundreds of feet
        else if (is_ft) f_alt = f_alt/3.28084f;
        return f_alt;
    }	
    
    /**
     * These classifiers take int, so they accept bytes and chars alike. A negative byte above
     * ASCII matches none of them.
     */
    public static boolean is_sign(int c){
        return c=='-' || c=='+';
    }
    public static boolean is_separator(int c){
        return !is_word_char(c);
    }

    public static boolean is_word_char(int c){
        return (c>='a' && c<='z') ||
                (c>='A' && c<='Z') ||
                (c>='0' && c<='9') ||
                (c=='.') || is_sign(c);
    }
    /**
     * Only uppercase letters count, so "ff" is not hex here.
     */
    public static boolean is_HEX(int c){
        return (c>='0' && c<='9') ||
                (c>='A' && c<='F');
    }
    public static boolean is_float(int c){
        return (c>='0' && c<='9') ||
                (c=='.') || is_sign(c);
    }
    public static boolean is_digit(int c){
        return (c>='0' && c<='9');
    }    
    /**
     * Stops at the first byte that is neither hex nor a sign. A '-' anywhere in the text negates
     * the result. Example: "-1F" gives 31 and then -31.
     */
    public static long parse_HEX(String s){
        int b;
        long res = 0;
        boolean sign=true;
        for(int i = 0; i < s.length(); i++){
            b=s.charAt(i);
            if (!is_HEX(b) && !is_sign(b)) break;
            if (is_sign(b)){
                if (b=='-') sign=false;
                continue;
            }
            res*=16;
            res+=(b - ( (b>='0' && b<='9') ? '0' : ('A'-10) ));	// 0-9, A-F
        }
        if (!sign) res=-res;
        return res;
    }

    /**
     * Reads from offset while the bytes are digits, dots or signs. A later dot restarts the
     * fraction, so "1.2.3" reads as 1.3. Example: "-2.5" gives 2 + 5/10 = 2.5, which is then
     * negated.
     */
    public static double parseDouble(byte[] buf, int offset, int length){
        int i;
        byte b;
        double res = 0;
        double fraction = 0;   // 2.34 => 34
        double divider = 1;
        boolean was_dot = false;
        boolean was_sign=false;
        boolean sign=true;
        boolean was_digit=false;
        for(i = 0; i < length; i++){
            b=buf[i+offset];
            if (!is_float(b)) break;
            if ((b>='0' && b<='9')){ // 0..9
                was_digit=true;
                if (!was_dot){
                    res*=10;
                    res+=(b-'0');
                }else{
                    fraction *= 10;
                    fraction += (b-'0');
                    divider *= 10;
                }
            } else if (is_sign(b)){
                // "3-4" reads as 3.
                if (was_digit || was_sign) break;	// sign only allowed once, before the digits
                was_sign=true;
                if (b=='-') sign = false;
                continue;
            }else if (b=='.'){
                was_dot = true;
                fraction = 0;
                divider = 1;
            }
        }
        res +=  fraction/divider;

        if (was_sign && !sign) res = -res;
        return res;
    }
    
    /**
     * No byte is checked. Each byte adds buf[i]-'0', so the caller must pass only digits. Example:
     * "12" gives 12.
     */
    static int parseInt(byte buf[], int offset, int length){
        int res=0;
        int d=1;
        for(int i = offset; i < offset+length; i++){
            res=res*10+(buf[i]-'0');
            d*=10;
        }
        return res;
    }
    /**
     * Self test of parseCoordinate.
     */
    public static boolean test(){
        // The same coordinate is reused for all five cases.
        coordinate c = new coordinate();
        boolean res=true;
        String s="48:42:34N 030:09:22W";
        // Once res is false, the later strings are not parsed and their checks see stale values.
        // The result is true only if all five cases match within 1e-8 degrees.
        if (res && parseCoordinate(s.getBytes(), 0, s.length(), c)) res=true; else res=false;
        if (abs(r2d(c.lat)-48.70944444444445)>0.00000001 || 
                abs(r2d(c.lon)-(-30.15611111111111))>0.00000001) {
            double lat=r2d(c.lat);
            double lon=r2d(c.lon);
            res=false;
        }			
        s="48:42:34.11 S 030:09:22.33 w";
        if (res && parseCoordinate(s.getBytes(), 0, s.length(), c)) res=true;
        if (abs(r2d(c.lat)-(-48.709475000000005))>0.00000001 || 
                abs(r2d(c.lon)-(-30.156202777777775))>0.00000001) {
            double lat=r2d(c.lat);
            double lon=r2d(c.lon);
            res=false;
        }
        s="48:42:34 N 030:09:22 E";
        if (res && parseCoordinate(s.getBytes(), 0, s.length(), c)) res=true; else res=false;
        if (abs(r2d(c.lat)-48.70944444444445)>0.00000001 || 
                abs(r2d(c.lon)-30.15611111111111)>0.00000001) {
            double lat=r2d(c.lat);
            double lon=r2d(c.lon);
            res=false;
        }
        s="48:42:34 S 030:09:22 w";
        if (res && parseCoordinate(s.getBytes(), 0, s.length(), c)) res=true; else res=false;
        if (abs(r2d(c.lat)-(-48.70944444444445))>0.00000001 || 
                abs(r2d(c.lon)-(-30.15611111111111))>0.00000001) {
            double lat=r2d(c.lat);
            double lon=r2d(c.lon);
            res=false;
        }
        s="48:42.345 N 030:09.222 w";
        if (res && parseCoordinate(s.getBytes(), 0, s.length(), c)) res=true; else res=false;
        if (abs(r2d(c.lat)-48.70575)>0.00000001 || 
                abs(r2d(c.lon)-(-30.1537))>0.00000001) {
            double lat=r2d(c.lat);
            double lon=r2d(c.lon);
            res=false;
        }
        return res;
    }
    
}
