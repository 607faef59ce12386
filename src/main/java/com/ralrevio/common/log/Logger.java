package com.ralrevio.common.log;

import android.util.Log;

/**
 * Logs through android.util.Log under one tag. The arguments of a call are joined with spaces,
 * after the prefix when one is set, so log.d("read", 3, "bytes") writes "read 3 bytes".
 */
public class Logger {

	private final String tag;

	private volatile String prefix;

	public Logger(Class<?> cls) {
		this(cls.getSimpleName());
	}

	public Logger(String tag) {
		this.tag = tag;
	}

	/**
	 * Sets the text written before every following message; null removes it.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void v(Object... args) {
		Log.v(tag, format(args));
	}

	public void d(Object... args) {
		Log.d(tag, format(args));
	}

	public void i(Object... args) {
		Log.i(tag, format(args));
	}

	public void w(Object... args) {
		Log.w(tag, format(args));
	}

	public void e(Object... args) {
		Log.e(tag, format(args));
	}

	/**
	 * Logs at verbose level when ok, otherwise as an error.
	 */
	public void ve(boolean ok, Object... args) {
		if (ok) v(args);
		else e(args);
	}

	/**
	 * Logs at debug level when ok, otherwise as an error.
	 */
	public void de(boolean ok, Object... args) {
		if (ok) d(args);
		else e(args);
	}

	/**
	 * Logs at info level when ok, otherwise as an error.
	 */
	public void ie(boolean ok, Object... args) {
		if (ok) i(args);
		else e(args);
	}

	private String format(Object[] args) {
		StringBuilder sb = new StringBuilder();
		String pre = prefix;
		if (pre != null) {
			sb.append(pre);
		}
		if (args != null) {
			for (Object arg : args) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(arg);
			}
		}
		return sb.toString();
	}
}
