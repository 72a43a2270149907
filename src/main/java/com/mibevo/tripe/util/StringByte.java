/*
 * Pairs a String with a fixed-width byte field padded with spaces. setString fills the field,
 * cutting or padding to its width. byteToString rebuilds the string from the field using the
 * platform default charset and trims outer whitespace. isEmpty and toString reflect only the
 * string, so they change only after setString, byteToString or clear. matches succeeds when
 * another array starts with the field's bytes.
 */
package com.mibevo.tripe.util;

public class StringByte {
	String string;
	byte[] byteString;
	
	public StringByte(int byteLength) {
		byteString = new byte[byteLength];
		for(int i=0; i<byteString.length; i++) byteString[i] = 0x20;
	}
	
	public void setString(String string) {
		this.string = string;
		ByteUtils.putString(byteString, 0, this.string, byteString.length);
	}
	
	public byte[] toByteString() {
		return byteString;
	}
	
	public void byteToString() {
		this.string = new String(this.byteString).trim();
	}
	
	@Override
	public String toString(){
		if(this.string == null) return "NULL";
		else					return this.string;
	}
	
	public void clear() {
		this.string = null;
		for(int i=0; i<this.byteString.length; i++) this.byteString[i] = 0x20; 
	}
	
	public boolean isEmpty() {
		if(this.string == null) return true;
		else					return false;
	}
	
	public boolean matches(byte[] compare) {
		if(compare== null || compare.length < this.byteString.length) return false;
		
		if(ByteUtils.arrayCompare(this.byteString, 0, compare, 0, byteString.length) == 0) return true;
		else																			   return false;
	}
}
