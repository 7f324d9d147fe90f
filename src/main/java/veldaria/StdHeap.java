package veldaria;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A binary heap whose top is the greatest element by the given "less"
 * predicate, laid out with the same steps as std::push_heap and
 * std::pop_heap in C++: those of GNU's library, or those of LLVM's.
 */
final class StdHeap<T> {

	/** Use the LLVM steps when veldaria.heap is "llvm", or by default on Android. */
	static final boolean LLVM;
	static {
	  // Read once when the class loads, so setting the property later has no effect.
	  String which = System.getProperty("veldaria.heap");
	  String java = System.getProperty("java.vm.vendor") + System.getProperty("java.vendor");
	  // Any value other than "llvm" selects the GNU steps; with no property set, a missing vendor
	  // concatenates as "null" and only a string containing "android" selects LLVM.
	  LLVM = which != null ? "llvm".equals(which) : java.toLowerCase(Locale.ROOT).contains("android");
	}

	private final ArrayList<T> items = new ArrayList<T>();

	private final Less<T> comp;

	interface Less<T> {
		boolean less(T a, T b);
	}

	StdHeap(Less<T> less) {
		this.comp = less;
	}

	int size() {
		return items.size();
	}

	boolean isEmpty() {
		return items.isEmpty();
	}

	T top() {
		return items.get(0);
	}

	/**
	 * Sifts the element at size - 1 up, so size is a count, not an index; the break at the root
	 * keeps parentIndex from going below 0.
	 */
	private void llvmSiftUp(int size) {
		if (size <= 1) return;
		int childIndex = size - 1;
		int parentIndex = (childIndex - 1) / 2;
		if (comp.less(items.get(parentIndex), items.get(childIndex))) {
			T child = items.get(childIndex);
			do {
				items.set(childIndex, items.get(parentIndex));
				childIndex = parentIndex;
				if (parentIndex == 0)
					break;
				parentIndex = (parentIndex - 1) / 2;
			} while (comp.less(items.get(parentIndex), child));
			items.set(childIndex, child);
		}
	}

	/**
	 * Needs size >= 2. Each pass, massiveIndex becomes the left child of the current node (1 from
	 * the root, then 3 or 5). On a tie it keeps the left child where the GNU steps take the right,
	 * so equal elements can pop in a different order in the two modes.
	 */
	private int llvmFloydSiftDown(int size) {
		int currentIndex = 0
		    , massiveIndex = 0
		    , holeIndex = 0;

		/*
		 * Moves the hole at the root down to a leaf, always to the greater child,
		 * and returns where the hole ends up
		 */
		for (;;) {
			massiveIndex += currentIndex + 1;
			int leftIndex = currentIndex * 2 + 1; // left child of currentIndex
			currentIndex = leftIndex + 1;
			if (currentIndex < size && comp.less(items.get(massiveIndex), items.get(massiveIndex + 1))) {
				massiveIndex++;
			} else {
				currentIndex = leftIndex;
			}
			items.set(holeIndex, items.get(massiveIndex));
			// No node past (size - 2) / 2 has a child; with size 5 the loop stops once the index
			// passes 1.
			if (currentIndex > (size - 2) / 2)
				break;
			holeIndex = massiveIndex;
		}
		// The value here was already copied up, so the caller must fill this slot.
		return massiveIndex;
	}

	void push(T item) {
		items.add(item);
		if (LLVM) {
			llvmSiftUp(items.size());
		} else {
			gnuPushHeap(items.size() - 1, 0, item);
		}
	}

	/**
	 * Throws on an empty heap. Both pop steps leave the old top in the last slot, which remove()
	 * then drops.
	 */
	T pop() {
		T top = items.get(0);
		int size = items.size();
		if (size > 1) {
			if (LLVM) {
				llvmPopHeap(size);
			} else {
				gnuPopHeap(size);
			}
		}
		items.remove(size-1);
		return top;
	}

	private void llvmPopHeap(int size) {
		T item = items.get(0);
		int hole = llvmFloydSiftDown(size);
		int lastElementIndex = --size;
		// The old top is parked in the last slot for pop() to remove; otherwise the last element
		// fills the hole and is sifted up, with hole + 1 passed as a size.
		if (hole == lastElementIndex) {
			items.set(hole, item);
		} else {
			items.set(hole, items.get(lastElementIndex));
			items.set(lastElementIndex, item);
			llvmSiftUp(++hole);
		}
	}

	private void gnuAdjustHeap(int firstIndex, int len, T item) {

		int slideIndex = firstIndex;
		// Moves the hole down, always to the greater child
		while (slideIndex < (len - 1) / 2) {
			int childIndex = (slideIndex + 1) * 2;
			if (comp.less(items.get(childIndex), items.get(childIndex - 1))) {
				childIndex--;
			}
			items.set(slideIndex, items.get(childIndex));
			slideIndex = childIndex;
		}

		// A last node with only a left child
		if ((len & 1) == 0 && slideIndex == (len - 2) / 2) {
			int childIndex = (slideIndex + 1) * 2 - 1;
			items.set(slideIndex, items.get(childIndex));
			slideIndex = childIndex;
		}
		gnuPushHeap(slideIndex, firstIndex, item);
	}

	private void gnuPopHeap(int size) {
		// The last element is lifted out and the top parked in its slot; len excludes that slot,
		// so the sift never touches it.
		int up = size -1;
		T item = items.get(up);
		items.set(up, items.get(0));
		gnuAdjustHeap(0, up, item);
	}

	private void gnuPushHeap(int holeIndex, int topIndex, T item) {

		// Moves the hole up while its parent is less than the item
		int parentIndex = (holeIndex - 1) / 2;
		while (holeIndex > topIndex && comp.less(items.get(parentIndex), item)) {
			items.set(holeIndex, items.get(parentIndex));
			holeIndex = parentIndex;
			parentIndex = (holeIndex - 1) / 2;
		}

		items.set(holeIndex, item);
	}
}
