public final class SafeList {

	/**
	 * Creates new list.
	 */
	public SafeList() {
		// Default capacity is 4.
		this(4);
	}

	/**
	 * Creates the new list that has initial capacity.
	 * 
	 * @param  capacity initial capacity of the list
	 */
	private SafeList(int capacity) {
		this.list = new Object[capacity];
		this.size = 0;
	}

	/**
	 * Returns the element at the specified position in this list 
	 * index.
	 *
	 * @param  index index of element to return
	 * @return the element at the specified position in this list
	 * @exception IndexOutOfBoundsException if index is out of range 
	 * 						(index < 0 || index >= size)
	 * @exception java.lang.NullPointerException if object stored
	 * under this index is null
	 */
	public final Object get(int index) throws IndexOutOfBoundsException, 
			NullPointerException {
		// The bound is size, not the array length.
		if ((index < 0) || (index >= this.size)) {
			throw new IndexOutOfBoundsException("list[" 
				+ index + "]\tis out of bounds (max " + this.size + ")");
		}
		// A stored null throws instead of being returned, so callers never receive null.
		if (this.list[index] == null) {
			throw new NullPointerException("list[" 
				+ index + "] is null");
		}
		return this.list[index];
	}

	// list size
	private int size;

	// internal array which stores objects
	private Object[] list;

}
