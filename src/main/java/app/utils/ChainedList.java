package app.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Additional methods for List  
 */
public class ChainedList<T> implements List<T> {
	int size = 0;
	/**
	 * Singly linked node. next is null only for tail.
	 */
	class Node {
		Node next = null;
		final T value;
		public Node(T value) {
			this.value = value;
		}
	}
	Node head = null;
	Node tail = null;
	class NodeIterator implements Iterator<T> {
		Node nextNode = null;
		
		NodeIterator(Node first) {
			this.nextNode = first;
		}

		public boolean hasNext() {
			return nextNode != null;
		}

		public T next() {
			T res = nextNode.value;
			nextNode = nextNode.next;
			return res;
		}

		public void remove() {
		}
		
	}
	
	/**
	 * Removes head
	 */
	public void removeFirst() {
		// On an empty list, size and tail are reset so the fields stay consistent.
		if (head == null) {
			
			size = 0;
			tail = null;
			return;
		} else if (head == tail) {
			
			size = 0;
			tail = null;
			head = null;
			return;
		} else {
			
			Node next = head.next;
			size--;
			head = next;
		}
	}

	/**
	 * Prepend to start of list
	 * @param value to add
	 * @return true if success
	 */
    public boolean addFirst(T value) {
        Node newItem = new Node(value);
		// On an empty list the new node becomes both head and tail.
		if (head == null) {
			
			head = newItem;
			tail = newItem;
			size = 1;
			return true;
		} else {
			
			newItem.next = head;
			head = newItem;
			size++;
			return true;
		}
    }
	

	@Override
	public void add(int arg0, T arg1) {
		// not implemented
		
	}

	/**
	 * Append to end of list
	 * @param value to append
	 * @return true if ok
	 */
	public boolean add(T value) {
		Node newItem = new Node(value);
		if (head == null) {
			
			head = newItem;
			tail = newItem;
			size = 1;
			return true;
		} else {
			
			// Appending through tail is constant time, with no walk from head.
			tail.next = newItem;
			tail = newItem;
			size++;
			return true;
		}
	}

	public boolean addAll(int arg0, Collection<? extends T> arg1) {
		return false;
	}

	/**
	 * Appends all elements of collection
	 * @param arg1 collection with elements
	 * @return true if ok
	 */
	public boolean addAll(Collection<? extends T> arg1) {
		for (T item : arg1)
			add(item);
		return true;
	}

    /**
     * Returns first item (HEAD)
     * @return possible null if empty
     */
    public T getFirst() {
        return head != null ? head.value : null;
    }

	/**
	 * Returns last item (TAIL)
	 * @return possible null if empty
	 */
	public T getLast() {
		return tail != null ? tail.value : null;
	}
	

	/**
	 * Dropping head and tail releases every node. Size is reset to match.
	 */
	public void clear() {
		// by GC

        size = 0;
        tail = null;
        head = null;
	}

	public boolean contains(Object arg0) {
		return false;
	}

	public boolean containsAll(Collection<?> arg0) {
		return false;
	}

	/**
	 * Gets value with index specified
	 * @param index index
	 * @return null if not found
	 */
	public T get(int index) {
		// Walks from head, taking time proportional to index. A negative or too-large index
		// returns null, the same as a stored null value.
		int n = 0;
		Node node = head;
		while (n <= index) {
			if (node == null)
				return null;
			if (index == n)
				return node.value;
			node = node.next;
			n++;
		}
		return null;
	}
	

	public int indexOf(Object arg0) {
		return 0;
	}

	public boolean isEmpty() {
		// Emptiness is judged by head, not by size.
		return head == null;
	}

	/**
     * Iterator interface
     * @return Iterator from head
     */
	public Iterator<T> iterator() {
		return new NodeIterator(head);
	}
	

	public int lastIndexOf(Object arg0) {
		return 0;
	}

	public ListIterator<T> listIterator() {
		return null;
	}

	public ListIterator<T> listIterator(int arg0) {
		return null;
	}
	

	public T remove(int arg0) {
		return null;
	}

	public boolean remove(Object arg0) {
		return false;
	}

	public boolean removeAll(Collection<?> arg0) {
		return false;
	}

	/**
	 * @param arg0
	 * @return false
	 */
	public boolean retainAll(Collection<?> arg0) {
		return false;
	}
	

	public T set(int arg0, T arg1) {
		// not implemented
		return null;
	}

	/**
	 * @return count of elements
	 */
	public int size() {
		return size;
	}

	/**
	 * @param arg0
	 * @param arg1
	 * @return null
	 */
	public List<T> subList(int arg0, int arg1) {
		return null;
	}
	

	/**
	 * Returns collection as Array
	 * @return Object[]
	 */
	public Object[] toArray() {
		// Copies the current values in list order into a new array.
		ArrayList<T> list = new ArrayList<>();
		Node node = head;
		while (node != null) {
			list.add(node.value);
			node = node.next;
		}
		return list.toArray();
	}
	

	public <T> T[] toArray(T[] arg0) {
		
		return null;
	}

}
