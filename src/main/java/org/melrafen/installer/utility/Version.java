/*
 * Holds a version string made of dot-separated decimal numbers, checked once by the constructor.
 * get(int) cuts or pads it to a set number of parts after the first. Ordering works by turning
 * each part into fixed-width digits and comparing the resulting strings. Because the shorter
 * string is padded with zeros, parts left off count as zero.
 */
package org.melrafen.installer.utility;

import java.util.regex.Pattern;

public class Version implements Comparable<Version> {

    private String version;
  
    private String majorVersion;
    private String minorVersion;
    
    public Version(String version){
        if(version == null)
            throw new IllegalArgumentException("Version can not be null");
        // Only digits joined by single dots pass, so "", ".1", "1." and "1..2" are rejected and
        // every later split yields numeric parts.
        if(!version.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format");
        this.version = version;
    }
    
    public String get(){
        return this.version;
    }
    
    public String get(int range) {
    	String[] split = Pattern.compile(".", Pattern.LITERAL).split(version);
    	int length = split.length;
    	StringBuilder sb = new StringBuilder(split[0]); //initally assigned to major version
    	// Adds range parts after the first, using ".0" for any that are missing: "1.2" gives
    	// "1.2.0" with range 2 and "1" with range 0.
    	for(int i = 1; i < range + 1; i++) {
    		if(i < length)
    			sb.append(".").append(split[i]);
    		else
    			sb.append(".0");
    	}
    	return sb.toString();
    }
    
    @Override
    public String toString(){
        return this.version;
    }
  
    @Override
    public int compareTo(Version that){
        // Each component becomes ten zero-padded digits, the width of any int, so "1.2" gives
        // "00000000010000000002" and compares as text.
        String normalizeVer1 = normalize(this.get());
        String normalizeVer2 = normalize(that.get());
        // Pad the shorter version with zeros so both have the same length
        int diff = normalizeVer2.length() - normalizeVer1.length();
        if(diff > 0) {
            for(int i = 0; i < Math.abs(diff); i++) {
                normalizeVer1 = normalizeVer1 + "0";
            }
        } else if(diff < 0) {
            for(int i = 0; i < Math.abs(diff); i++) {
                normalizeVer2 = normalizeVer2 + "0";
            }
        }
        // After the padding, "1.2" and "1.2.0" both read as thirty digits that differ nowhere, so
        // they compare as equal and 0 is returned.
        return normalizeVer1.compareTo(normalizeVer2);
    }    
    
    public int compareTo(String version) {
    	Version target = new Version(version);
    	return compareTo(target);
    }

    private static String normalize(String v){
        return normalize(v, ".");
    }
    
    private static String normalize(String v, String separator){
        String[] split = Pattern.compile(separator, Pattern.LITERAL).split(v);
        
        StringBuilder sb = new StringBuilder();
        for(String s : split){
            int numeric = Integer.parseInt(s);
            sb.append(String.format("%010d", numeric));
        }
        
        return sb.toString();
    }
    
}
