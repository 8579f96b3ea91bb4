/**
 * Plain state holder: flags start false, current starts at -1, and head copies buffer[0], which is
 * 0.
 */
public final class Slots {

	public Slots() {
		this.ready = false;
		this.paused = false;
		this.done = false;
		this.head = this.buffer[0];
		this.current = -1;
	}

	public int[] buffer = new int[4];

	public int current;

	public int head;

	public int[] data;

	public boolean done;

	public boolean ready;

	public boolean paused;

}
