package com.elravo.fzmobile.common;

/**
 * A value holder whose content can be swapped while the holder itself is shared.
 */
public final class Mutable<T> {
	private volatile T value;

	public Mutable(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
