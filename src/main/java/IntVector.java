/*
 * Growable list of ints. Values live in elements[0, size), and removeAt and clear zero the slots
 * they vacate. Capacity grows by growIncrement, or doubles when that is zero or negative, and is
 * never less than what the pending insert needs. Index arguments are checked against size and
 * reported as ArrayIndexOutOfBoundsException, and first and last throw NoSuchElementException on
 * an empty list. set and insertAt take the value first and the index second.
 */
import java.util.NoSuchElementException;

public final class IntVector {
	public int[] elements;
	public int size;
	private int growIncrement;

	/**
	 * A negative initial capacity is rejected before any array is allocated.
	 */
	public IntVector(int initialCapacity, int growIncrement) {
		super();
		if (initialCapacity < 0) {
			throw new IllegalArgumentException(
					new StringBuffer().append(
							"Illegal Capacity: ").append(
									initialCapacity).toString());
		}
		this.elements = new int[initialCapacity];
		this.growIncrement = growIncrement;
	}

	public IntVector(int initialCapacity) {
		this(initialCapacity, 0);
	}

	public IntVector() {
		this(10);
	}

	private void grow(int size) {
		int oldCapacity = this.elements.length;
		int[] oldData = this.elements;
		// Capacity 10 with increment 0 grows to 20, and with increment 4 to 14. Capacity 0 doubles
		// to 0, so the requested size is used instead.
		int newCapacity = (this.growIncrement > 0) ? (oldCapacity +
				this.growIncrement) : (oldCapacity << 1);
		if (newCapacity < size) {
			newCapacity = size;
		}
		this.elements = new int[newCapacity];
		System.arraycopy(oldData, 0, this.elements, 0, this.size);
	}

	public final int get(int index) {
		if (index >= this.size) {
			throw new ArrayIndexOutOfBoundsException(
					new StringBuffer().append(index).append(" >= ").append(this.size).toString());
		}
		// A negative index passes the size check and fails on the array access; the catch rethrows
		// it with a "< 0" message.
		try {
			return this.elements[index];
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new ArrayIndexOutOfBoundsException(
					new StringBuffer().append(
							index).append(
									" < 0").toString());
		}
	}

	public final int first() {
		if (this.size == 0) {
			throw new NoSuchElementException();
		}
		return this.elements[0];
	}

	public final int last() {
		if (this.size == 0) {
			throw new NoSuchElementException();
		}
		return this.elements[this.size - 1];
	}

	public final void set(int element, int position) {
		if (position >= this.size) {
			throw new ArrayIndexOutOfBoundsException(
					new StringBuffer().append(
							position).append(
									" >= ").append(this.size).toString());
		}
		this.elements[position] = element;
	}

	public final void removeAt(int index) {
		if (index >= this.size) {
			throw new ArrayIndexOutOfBoundsException(
					new StringBuffer().append(
							index).append(
									" >= ").append(this.size).toString());
		}
		if (index < 0) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		// j counts the elements after index, which shift down by one.
		int j = this.size - index - 1;
		if (j > 0) {
			System.arraycopy(this.elements, index + 1, this.elements,
					index,
					j);
		}
		this.size--;
		this.elements[this.size] = 0;
	}

	public final void insertAt(int element, int index) {
		int newSize = this.size + 1;
		// An index equal to size appends at the end.
		if (index >= newSize) {
			throw new ArrayIndexOutOfBoundsException(
					new StringBuffer().append(
							index).append(
									" > ").append(this.size).toString());
		}
		if (newSize > this.elements.length) {
			grow(newSize);
		}
		// Shifts [index, size) one place right before writing the new value.
		System.arraycopy(this.elements, index,
				this.elements,
				index + 1,
				this.size - index);
		this.elements[index] = element;
		this.size++;
	}

	public final void add(int i) {
		int newSize = this.size + 1;
		if (newSize > this.elements.length) {
			grow(newSize);
		}
		this.elements[this.size++] = i;
	}

	public final void clear() {
		for (int i = 0; i < this.size; i++) {
			this.elements[i] = 0;
		}
		this.size = 0;
	}

	public final String toString() {
		String str = "";
		return str;
	}
}
