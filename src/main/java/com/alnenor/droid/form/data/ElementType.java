/*
 * The kinds of element a form can hold; UNKNOWN covers any unrecognised type string.
 */
package com.alnenor.droid.form.data;

public enum ElementType {
	Boolean, Button, DateTime, Entry, Label, Picker, Radio, Text, URL, UNKNOWN;
}
