/*
 * Two-way mapping between an object and a HashStore: put writes the data, get reads it.
 */
package engine.util.rms;

public interface Savable {

	public void get(HashStore h);

	public void put(HashStore h);
}
