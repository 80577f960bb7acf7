package tip.util;

import java.util.LinkedList;

/**
 * A thread-safe deque: producers push at the back, a consumer blocks until an element is there
 * and pops it from the front.
 */
public class TipDeque<T> {

	private final LinkedList<T> elements = new LinkedList<T>();

	public synchronized void push_back(T element) {
		elements.addLast(element);
		notifyAll();
	}

	/**
	 * Returns the front element, or null if there is none.
	 */
	public synchronized T pop_front() {
		return elements.pollFirst();
	}

	/**
	 * Waits until an element is there.
	 */
	public synchronized void block_front() throws InterruptedException {
		while (elements.isEmpty()) {
			wait();
		}
	}
}
