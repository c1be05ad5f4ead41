package uz.via.android.data.client;

/**
 * Base of the services: holds the client that configures requests.
 */
public abstract class ViaService {

	protected final ViaClient client;

	public ViaService(ViaClient client) {
		this.client = client;
	}

	protected <V> PageIterator<V> createPageIterator() {
		return new PageIterator<V>();
	}
}
