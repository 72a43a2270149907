/*
 * Holds one shared builder, created with capacity 1024, that every get() call returns.
 */
package com.mibevo.tripe.tools;

public class StaticStringBuilder {
	
	static StringBuilder sb = new StringBuilder(1024);
	
	public static StringBuilder get() {
		return sb;
	}
	
	private StaticStringBuilder() {
		
	}

}
