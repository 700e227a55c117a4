/*
 * Small helpers for enum arrays and string arrays: listing and looking up enum constants,
 * appending, merging and membership tests.
 */
package com.dalteria.myreader.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class JavaUtils {
	public static String[] getEnumNames(Enum[] e){
		String[] names=new String[e.length];
		for(int i=0;i<names.length;i++){
			// toString() is used here, while getEnumValue matches on name(). The two differ for
			// enums that override toString.
			names[i]=e[i].toString();
		}
		
		return names;
	}
	
	public static int getEnumValue(Enum[] e, String name){
		for (int i = 0; i < e.length; i++) {
			 if (e[i].name().equals(name)) {
			  // Returns the ordinal of the first constant whose name matches, or -1 when none
			  // does.
			  return e[i].ordinal();
			 }
		}
		return -1;
	}

	public static String[] append(String[] s, String... a) {
		// If either argument is null, s is returned unchanged, with no copy made.
		if(s==null || a==null){
			return s;
		}

		String[] c= new String[s.length + a.length];
		System.arraycopy(s, 0, c, 0, s.length);
		for(int i=0;i<a.length;i++){
			c[s.length+i]=a[i];
		}
		return c;
	}

	/**
	 * String[] xs=new String[]{"a","b","c"}
	 * String[] x = JavaUtils.mergeStrs(xs, "a1", "b1", "c1");
	 */
	public static String[] mergeStrs(String[] s, String... a){
		if(a == null || a.length == 0){
			// An empty or null a gives null even when s has entries.
			return null;
		}
		
		// A HashSet drops duplicates but loses order, so the javadoc example yields six distinct
		// strings in no set order.
		Set<String> set=new HashSet<String>(Arrays.asList(s));
		for(int i=0;i<a.length;i++){
			set.add(a[i]);
		}
		
		return set.toArray(new String[0]);
	}

	public static boolean has(String[] s, String x) {
		// A null array or a blank search string always gives false.
		if(s==null || StringUtils.isBlank(x)){
			return false;
		}
		
		for(String v : s){
			if(v.equals(x)){
				return true;
			}
		}
		
		return false;
	}
}
