package com.lenovo.cleanmanager.ui;

/**
 * Creates its item on the first request and hands out the same one afterwards.
 */
public abstract class ItemFactory<T> {
	private T item;

	protected abstract T createItem();

	public T getItem() {
		if (item == null) {
			item = createItem();
		}
		return item;
	}
}
