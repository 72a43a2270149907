/*
 * Pairs an int with a fixed-width decimal byte field padded with spaces. setInt stores the number
 * and rewrites the field left-aligned. getInt reparses the field into the int, so edits made
 * through the array that toByteString returns show up on the next getInt. With width 5, setInt(42)
 * gives "42" plus three spaces, and a number wider than the field keeps only its leading digits.
 */
package com.mibevo.tripe.util;

public class IntByte {
	private byte[]	byteString;
	private int		integer;
	
	public IntByte(int byteLength) {
		this.integer = 0;
		this.byteString = new byte[byteLength];
		
		for(int i=0; i<byteLength; i++) byteString[i] = 0x20;
	}
	
	public void setInt(int value) {
		this.integer = value;
		toByteString();
	}
	
	public byte[] toByteString() {
		ByteUtils.putString(this.byteString, 0, toString(), this.byteString.length);
		return this.byteString;
	}
	
	public int getInt() {
		this.integer = ByteUtils.parseInt(this.byteString, 0, this.byteString.length);
		return this.integer;
	}
	
	@Override
	public String toString(){
		return Integer.toString(this.integer);
	}
	
	public void clear(){
		this.integer = 0;
		
		for(int i=0; i<this.byteString.length; i++) this.byteString[i] = 0x20;
	}
	
	public boolean isEmpty() {
		// Zero and negative values both count as empty.
		if(this.integer > 0) return false;
		else				return true;
	}

	public boolean matches(int compare){
		if(this.integer == compare) return true;
		else						return false;
	}
}
