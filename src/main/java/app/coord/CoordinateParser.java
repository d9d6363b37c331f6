/*
 * Converts coordinate text into signed decimal degrees, accepting degrees-minutes-seconds,
 * degrees-minutes or decimal degrees, with "." or "," before a fraction. The patterns are tried
 * from the most detailed to the least, and the first that finds a match decides which regex groups
 * hold degrees, minutes, seconds and the hemisphere. The value is degrees + minutes/60 +
 * seconds/3600, negated for S, W or a leading "-". parseInto reads a latitude from the start of a
 * pair, then parses the rest as the longitude.
 */
package app.coord;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoordinateParser{
	/** deg - min - sec/dec */
    private static final Pattern DMS_PATTERN = Pattern.compile(
        "^\\s*(\\b(?:[NSEW+-])|[+-])?\\s*(\\d+)(?:\\s+|\\s*°\\s*)(\\d+)(?:\\s+|\\s*['′]\\s*)(\\d+)(?:[.,](\\d+))?\\s*(?:''|\")?\\s*([NSEW])?",
        Pattern.CASE_INSENSITIVE
    );

	/** deg - min/dec */
    private static final Pattern DM_PATTERN = Pattern.compile(
        "^\\s*(\\b(?:[NSEW+-])|[+-])?\\s*(\\d+)(?:\\s+|\\s*°\\s*)(\\d+)(?:[.,](\\d+))?\\s*['′]?\\s*([NSEW])?",
        Pattern.CASE_INSENSITIVE
    );

    /** deg/dec */
    private static final Pattern D_PATTERN = Pattern.compile(
        "^\\s*(\\b(?:[NSEW+-])|[+-])??\\s*(\\d+)(?:[.,](\\d+))?\\s*°?\\s*([NSEW])?",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Same as D_PATTERN but without the ^ anchor, so find() can match at any position.
     */
    private static final Pattern LOOSE_PATTERN = Pattern.compile(
        "\\s*(\\b(?:[NSEW+-])|[+-])??\\s*(\\d+)(?:[.,](\\d+))?\\s*°?\\s*([NSEW])?",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Returns the value for the first pattern that matches. If none matches, it falls back to
     * Double.parseDouble on the whole string, which throws NumberFormatException for non-numeric
     * text. Example: "N 48°12'30.5\"" gives 48 + 12/60 + 30.5/3600 = 48.2084722.
     */
    public static double parseCoordinate(String ncoord) {
        Matcher match = DMS_PATTERN.matcher(ncoord);
        boolean hms_matched = match.find();
        int d_grp=0;
        int m_grp=0, s_grp=0, ms_grp=0;
        // decimal fraction groups of degrees and of minutes
        int dd_grp=0, md_grp=0;
        int b_grp=0,b2_grp=0;

        if(hms_matched){
	        // Groups in DMS: 1 leading sign or letter, 2 degrees, 3 minutes, 4 whole seconds, 5
	        // seconds fraction, 6 trailing letter.
	        d_grp=2;
	        b_grp=1;
	        b2_grp=6;
	        m_grp=3; s_grp=4; ms_grp=5;
        }

        if(d_grp==0){
	        match = DM_PATTERN.matcher(ncoord);
	        if(match.find()){
		        // Groups in DM: 1 leading, 2 degrees, 3 minutes, 4 minutes fraction, 5 trailing
		        // letter. Example: "W 16 22.5" fails DMS, then gives -(16 + 22.5/60) = -16.375.
		        d_grp=2;
		        b_grp=1;
		        b2_grp=5;
		        m_grp=3; md_grp=4;
	        }
        }

        if(d_grp==0){
	        match = D_PATTERN.matcher(ncoord);
	        if(match.find()){
		        // Groups in D: 1 leading, 2 degrees, 3 degrees fraction, 4 trailing letter.
		        d_grp=2;
		        b_grp=1;
		        b2_grp=4;
		        dd_grp=3;
	        }
        }
        
        if(d_grp!=0){
	        double coeficient=1d;
	        // A leading sign or letter wins; the trailing letter is read only when there is no
	        // leading one, so "N 10 S" stays positive.
	        if(b_grp!=0 && match.group(b_grp)!=null){
	        	if(match.group(b_grp).equalsIgnoreCase("S") ||  match.group(b_grp).equalsIgnoreCase("W")  ||  match.group(b_grp).equals("-")){
	        		coeficient = -1d;
	        	}
	        }
	        else if(b2_grp!=0 && match.group(b2_grp)!=null){
	        	if(match.group(b2_grp).equalsIgnoreCase("S") ||  match.group(b2_grp).equalsIgnoreCase("W")){
	        		coeficient = -1d;
	        	}
	        }
	        double d = Double.parseDouble(match.group(d_grp));//not null here
	        if(d<0){
	        	coeficient = -1d;
	        	d=Math.abs(d);
	        }
	        // Fraction digits become "0." plus the digits, for example "48,25" gives 48 + 0.25.
	        if(dd_grp!=0 && match.group(dd_grp)!=null) d += Double.parseDouble("0."+match.group(dd_grp));
	        double m=0;
	        if(m_grp!=0 && match.group(m_grp)!=null){
		        m = Double.parseDouble(match.group(m_grp));
		        if(md_grp!=0 && match.group(md_grp)!=null) m += Double.parseDouble("0."+match.group(md_grp));
	        }
	        double s=0;
	        if(s_grp!=0 && match.group(s_grp)!=null) {
	        	s = Double.parseDouble(match.group(s_grp));
		        if(ms_grp!=0 && match.group(ms_grp)!=null) s += Double.parseDouble("0."+match.group(ms_grp));
	        }
	        // Values are not range-checked, so 75 minutes or 200 degrees pass through.
	        return coeficient*(d+m/60d+s/3600d);
        }
        return Double.parseDouble(ncoord);
    }
    
    /**
     * Same arithmetic as parseCoordinate, but the group layout is chosen from the pattern that
     * produced match. Any other pattern leads to parsing the whole of ncoord as a double.
     */
    public static double parseMatch(final String ncoord, final Matcher match, final Pattern pattern) {
    	boolean hms_matched = pattern.equals(DMS_PATTERN);
        int d_grp=2, m_grp=3, s_grp=4, ms_grp=5;
        // decimal fraction groups of degrees and of minutes
        int dd_grp=0, md_grp=0;
        int b_grp=1,b2_grp=0;
        if(hms_matched){
	        b2_grp=6;
        }
        else if(pattern.equals(DM_PATTERN)){
	        b2_grp=5;
	        s_grp=0; ms_grp=0; md_grp=4;
        }
        else if(pattern.equals(D_PATTERN)){
	        b2_grp=4;
	        m_grp=0; s_grp=0; ms_grp=0; dd_grp=3;
        }
        else{
	        d_grp=0;
	        b_grp=0;
    	}
        
        if(d_grp!=0){
	        double coeficient=1d;
	        if(b_grp!=0 && match.group(b_grp)!=null){
	        	if(match.group(b_grp).equalsIgnoreCase("S") ||  match.group(b_grp).equalsIgnoreCase("W")  ||  match.group(b_grp).equals("-")){
	        		coeficient = -1d;
	        	}
	        }
	        else if(b2_grp!=0 && match.group(b2_grp)!=null){
	        	if(match.group(b2_grp).equalsIgnoreCase("S") ||  match.group(b2_grp).equalsIgnoreCase("W")){
	        		coeficient = -1d;
	        	}
	        }
	        double d = Double.parseDouble(match.group(d_grp));//not null here
	        if(d<0){
	        	coeficient = -1d;
	        	d=Math.abs(d);
	        }
	        if(dd_grp!=0 && match.group(dd_grp)!=null) d += Double.parseDouble("0."+match.group(dd_grp));
	        double m=0;
	        if(m_grp!=0 && match.group(m_grp)!=null){
		        m = Double.parseDouble(match.group(m_grp));
		        if(md_grp!=0 && match.group(md_grp)!=null) m += Double.parseDouble("0."+match.group(md_grp));
	        }
	        double s=0;
	        if(s_grp!=0 && match.group(s_grp)!=null) {
	        	s = Double.parseDouble(match.group(s_grp));
		        if(ms_grp!=0 && match.group(ms_grp)!=null) s += Double.parseDouble("0."+match.group(ms_grp));
	        }
	        return coeficient*(d+m/60d+s/3600d);
        }
        return Double.parseDouble(ncoord);
    }

    /**
     * Writes latitude from the first match and longitude from the text after it. It returns true
     * only when both are found, but latitude may already be written when it returns false.
     */
    public static boolean parseInto(final String ncoord, GeoPoint pt) {
	    Matcher match = findMatcher(ncoord);
	    Matcher match1;
	    String remainder;
	    if(match!=null){
		    int end = match.end();
		    int last = match.groupCount();
		    // A letter after a space and directly before a digit starts the longitude.
		    if(match.group(last)!=null && end<ncoord.length() && Character.isDigit(ncoord.charAt(end))
		    		&& Character.isWhitespace(ncoord.charAt(match.start(last)-1))){
		    	// Example: in "N 48 12 30 W16 22 10" the W is first taken as the latitude's
		    	// trailing letter; cutting before it keeps latitude positive and lets the
		    	// longitude come out negative.
		    	end = match.start(last);
		    	match = findMatcher(ncoord.substring(0, end));
		    }
		    pt.latitude=parseMatch(ncoord, match, match.pattern());
		    if(end>=0 && end<ncoord.length()){
		    	remainder = ncoord.substring(end);
		    	// Separators such as spaces, commas, periods and semicolons between the two values
		    	// are dropped, so "48.5, 16.3" leaves "16.3".
		    	remainder = remainder.replaceFirst("^[\\s,.;]*","");
			    match1 = findMatcher(remainder);
			    if(match1!=null){
				    pt.longitude=parseMatch(remainder, match1, match1.pattern());
				    return true;
			    }
		    }
	    }
	    
	    return false;
    }
    
    /**
     * Uses the same pattern order as parseCoordinate, so a DMS string is never read as DM or D. It
     * returns null when no pattern matches at the start of the text.
     */
    private static Matcher findMatcher(final String ncoord){
        Matcher match = DMS_PATTERN.matcher(ncoord);
        boolean hms_matched = match.find();
        if(hms_matched){
	        return match;
        }

        match = DM_PATTERN.matcher(ncoord);
        if(match.find()){
	        return match;
        }

        match = D_PATTERN.matcher(ncoord);
        if(match.find()){
	        return match;
        }
        
        return null;
    }

}
