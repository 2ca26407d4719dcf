package aima.core.util.datastructure;

import java.util.Collection;
import java.util.LinkedList;

/**
 * First-in first-out queue data structure.
 * 
 * @see java.util.Queue
 * 
 */
public class FIFOQueue<E> extends LinkedList<E> implements Queue<E>{
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an empty FIFO queue.
	 */
	public FIFOQueue() {

	}
	
	/**
	 * Creates a new FIFO queue containing all elements of c, in the order
	 * they are returned by the collection's iterator. The queue head will be
	 * the first element returned by the iterator.
	 * 
	 * @param c the collection to copy the elements from
	 */
	public FIFOQueue(Collection<? extends E> c) {
		super(c);
	}
	
	/**
	 * Checks if the queue is empty
	 * @return true if the queue is empty. Otherwise false.
	 */
	public boolean isEmpty() {
		return (size() == 0);
	}

	/**
	 * Retrieves and removes the head of the queue
	 * @return the head of the queue, or null if the queue is empty
	 */
	public E pop() {
		// Returns null on an empty queue instead of throwing.
		return poll();
	}
	
	/**
	 * Inserts the element at the tail of the queue.
	 * 
     * @param e the element to add
	 */
	public void push(E e) {
		// Adds at the tail, unlike LinkedList.push, which adds at the head; push and pop together
		// keep first-in first-out order.
		addLast(e);
	}
	
	/**
     * Inserts the specified element into this queue
     * 
     * @param e
     *            the element to add
     * @return this queue if it was possible to add the element,
     *         else {@code null}
     */
	public Queue<E> insert(E e) {
		// Returns this queue whenever offer accepts the element.
		return (!offer(e) ? null : this);
	}
}
