/*
 * Carries a result as a DataType tag, an int code that defaults to 0, and an untyped payload;
 * makeSuccess gives a SUCCESS result with no payload, which justClearDialogs detects.
 */
package com.alnenor.droid.data;

public class BarzData {
	public DataType type;
	public int what;
	public Object data;
	
	private BarzData(DataType t, int w, Object o) {
		type = t;
		what = w;
		data = o;
	}
	
	public static BarzData make(DataType type, Object data) {
		return make(type, 0, data);
	}
	
	public static BarzData make(DataType type, int what, Object data) {
		return new BarzData(type, what, data);
	}
	
	public static BarzData makeSuccess() {
		return new BarzData(DataType.SUCCESS, 0, null);
	}
	
	public boolean justClearDialogs() {
		return (type != null && type == DataType.SUCCESS);
	}
}
