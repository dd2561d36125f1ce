/*
 * Stores and reads single typed values in Android SharedPreferences, with one preference file per
 * filename opened in MODE_PRIVATE. Each value's key joins section and name with a slash, so a Save
 * method pairs with the Read method of the same type and arguments. Every exception is caught and
 * logged under TAG: writes then do nothing, and reads return the caller's default.
 */
package com.bratatix.tools.printertest.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferencesSettings {
	private static final String TAG = "PreferencesSettings";
	 
	/**
	 * Writes through commit, which is synchronous, so the value is stored when this returns; for
	 * example, section "printer" and name "port" give the key "printer/port".
	 */
	public static void SaveString(Context context, String filename, String section, String name, String value){
		try {
			SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			// A slash inside a section or name can make keys collide: section "a/b" with name "c"
			// and section "a" with name "b/c" both map to "a/b/c".
			editor.putString(section + '/' + name, value);
			editor.commit();		
		} catch (Throwable t) {
			Log.e(TAG, t.toString());
		}
	}
	
	/**
	 * Returns defaultValue when the key is absent; a key saved with another type makes getString
	 * throw ClassCastException, which is caught and also yields defaultValue.
	 */
	public static String ReadString(Context context, String filename, String section, String name, String defaultValue){
		try {
			SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			return preferences.getString(section + '/' + name, defaultValue);
		} catch (Throwable t) {
			Log.e(TAG, t.toString());
		}
		// Reached only after an exception, because the try block returns on success.
		return defaultValue;
	}
	
	/**
	 * Uses the same key scheme and commit as SaveString, and replaces whatever value, of any type,
	 * the key held before.
	 */
	public static void SaveInt(Context context, String filename, String section, String name, int value){
		try {
			SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(section + '/' + name, value);
			editor.commit();		
		} catch (Throwable t) {
			Log.e(TAG, t.toString());
		}
	}
	
	public static int ReadInt(Context context, String filename, String section, String name, int defaultValue) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			// A key written by SaveLong or SaveFloat fails the cast here, so the default comes
			// back rather than a converted number.
			return preferences.getInt(section + '/' + name, defaultValue);
		} catch (Throwable t) {
			Log.e(TAG, t.toString());
		}
		return defaultValue;
	}
	
	public static void SaveLong(Context context, String filename, String section, String name, long value){
		try {
			SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(section + '/' + name, value);
			editor.commit();		
		} catch (Throwable t) {
			Log.e(TAG, t.toString());
		}
	}
	
	public static long ReadLong(Context context, String filename, String section, String name, long defaultValue) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			return preferences.getLong(section + '/' + name, defaultValue);
		} catch (Throwable t) {
			Log.e(TAG, t.toString());
		}
		return defaultValue;
	}
	
	public static void SaveFloat(Context context, String filename, String section, String name, float value){
		try {
			SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putFloat(section + '/' + name, value);
			editor.commit();		
		} catch (Throwable t) {
			Log.e(TAG, t.toString());
		}
	}
	
	public static float ReadFloat(Context context, String filename, String section, String name, float defaultValue) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			return preferences.getFloat(section + '/' + name, defaultValue);
		} catch (Throwable t) {
			Log.e(TAG, t.toString());
		}
		return defaultValue;
	}
	
	public static void SaveBoolean(Context context, String filename, String section, String name, boolean value){
		try {
			SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(section + '/' + name, value);
			editor.commit();		
		} catch (Throwable t) {
			Log.e(TAG, t.toString());
		}
	}
	
	/**
	 * Like the other readers, it returns the default both for an absent key and for a key stored
	 * as a different type.
	 */
	public static boolean ReadBoolean(Context context, String filename, String section, String name, boolean defaultValue) {
		try {
			SharedPreferences preferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			return preferences.getBoolean(section + '/' + name, defaultValue);
		} catch (Throwable t) {
			Log.e(TAG, t.toString());
		}
		return defaultValue;
	}	
}
