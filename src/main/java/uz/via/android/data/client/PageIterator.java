package uz.via.android.data.client;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged list and the total the server reports.
 */
public class PageIterator<E> {

	private List<E> items = new ArrayList<E>();
	private int total;

	public List<E> getItems() {
		return items;
	}

	public void setItems(List<E> items) {
		this.items = items;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
