// Stand-in for the framework's kairo.android.util.Pool: a growable list whose size and items callers read directly.
package kairo.android.util;

import java.util.Arrays;

public class Pool<T> {

	public int size;
	public Object[] items = new Object[8];

	public void add(T item) {
		insertAt(item, size);
	}

	public void insertAt(Object item, int index) {
		if (size == items.length) {
			items = Arrays.copyOf(items, size * 2);
		}
		System.arraycopy(items, index, items, index + 1, size - index);
		items[index] = item;
		size++;
	}

	public boolean contains(Object item) {
		for (int i = 0; i < size; i++) {
			if (items[i] == item) {
				return true;
			}
		}
		return false;
	}

	public Object lastElement() {
		return items[size - 1];
	}

	public void removeAt(int index) {
		System.arraycopy(items, index + 1, items, index, size - index - 1);
		items[--size] = null;
	}

	public void remove(int index) {
		removeAt(index);
	}

	public void clear() {
		Arrays.fill(items, 0, size, null);
		size = 0;
	}
}
