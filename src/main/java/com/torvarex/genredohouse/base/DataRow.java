/*
 * Untyped HashMap used as a key/value bag for request parameters and cached user info. The typed
 * setters box primitives. The getters convert whatever is stored and fall back to a default ("",
 * 0, false or null) instead of throwing.
 */
package com.torvarex.genredohouse.base;

import java.io.Serializable;
import java.util.HashMap;

public class DataRow extends HashMap implements Serializable{

	private static final long serialVersionUID = 6011541128572145889L;
	
	public void set(String key,String value){
		// Null values and null or empty keys are ignored, leaving any earlier value for that key
		// in place.
		if(value!=null&&key!=null&&!key.equals("")){
			this.put(key, value);
		}
	}
	public void set(String key,int value){
		this.put(key, new Integer(value));
	}
	public void set(String key,boolean value){
		this.put(key, new Boolean(value));
	}
	public void set(String key,long value){
		this.put(key, new Long(value));
	}
	public void set(String key,float value){
		this.put(key, new Float(value));
	}
	public void set(String key,double value){
		this.put(key, new Double(value));
	}
	/**
	 * Unlike the String overload, this stores null values as well.
	 */
	public void set(String key,Object value){
		this.put(key, value);
	}
	
	/**
	 * A missing key or null value gives "", otherwise toString; an Integer 5 gives "5".
	 */
	public String getString(String key){
		if(key == null || key.equals("")){
			return "";
		}
		Object obj = this.get(key);
		String result ="";
		if(obj==null){
			result = "";
		}else{
			result = obj.toString();
		}
		
		return result;
	}
	
	public int getInt(String key){
		if(key==null||key.equals("")){
			return 0;
		}
		if(!this.containsKey(key)){
			return 0;
		}
		Object obj = this.get(key);
		int result = 0;
		if(obj == null){
			return 0;
		}
		// Non-Integer values are parsed from their text. "12" gives 12, while "12.5" or "abc"
		// gives 0 because the parse failure is swallowed.
		if(!(obj instanceof Integer)){
			result = 0;
			try{
				result = Integer.parseInt(obj.toString());
			}catch(Exception ex){}
		}else{
			result = ((Integer) obj).intValue();
		}
		
		return result;
	}
	
	public long getLong(String key){
		if(key==null||key.equals("")){
			return 0;
		}
		if(!this.containsKey(key)){
			return 0;
		}
		Object obj = this.get(key);
		long result = 0;
		if(obj == null){
			return 0;
		}
		// Same rule as getInt: an Integer 7 is parsed from "7" to 7L.
		if(!(obj instanceof Long)){
			result = 0;
			try{
				result = Long.parseLong(obj.toString());
			}catch(Exception ex){}
		}else{
			result = ((Long) obj).longValue();
		}
		
		return result;
	}
	
	public float getFloat(String key){
		if(key==null||key.equals("")){
			return Float.valueOf("0").floatValue();
		}
		if(!this.containsKey(key)){
			return Float.valueOf("0").floatValue();
		}
		Object obj = this.get(key);
		float result = 0;
		if(obj == null){
			return 0;
		}
		// A Double 2.5 is not a Float, so it is parsed from "2.5".
		if(!(obj instanceof Float)){
			result = 0;
			try{
				result = Float.parseFloat(obj.toString());
			}catch(Exception ex){}
		}else{
			result = ((Float) obj).floatValue();
		}
		
		return result;
	}
	
	public double getDouble(String key){
		if(key==null||key.equals("")){
			return Double.valueOf("0").doubleValue();
		}
		if(!this.containsKey(key)){
			return Double.valueOf("0").doubleValue();
		}
		Object obj = this.get(key);
		double result = 0;
		if(obj == null){
			return 0;
		}
		// An Integer 3 is parsed from "3" and returns 3.0.
		if(!(obj instanceof Double)){
			result = 0;
			try{
				result = Double.parseDouble(obj.toString());
			}catch(Exception ex){}
		}else{
			result = ((Double) obj).doubleValue();
		}
		
		return result;
	}
	
	public boolean getBoolean(String key){
		if(key == null || key.equals("")){
			return false;
		}
		if(!this.containsKey(key)){
			return false;
		}
		Object obj = this.get(key);
		boolean result = false;
		if(obj == null){
			return false;
		}
		if(!(obj instanceof Boolean)){
			// Strings become true only for "true" in any letter case; "1" or "yes" give false.
			result = Boolean.valueOf(obj.toString()).booleanValue();
		}else{
			result = ((Boolean) obj).booleanValue();
		}
		
		return result;
	}
	public Object getObject(String key){
		// Returns null for a missing key, the same as for a key stored with a null value.
		if(key == null || key.equals("")||!this.containsKey(key)){
			return null;
		}else{
			return this.get(key);
		}
	}
	
}
