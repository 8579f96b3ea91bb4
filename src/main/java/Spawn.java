/**
 * One entry of a level's spawn table: map position and the index that picks what is placed.
 */
public final class Spawn {

	public Spawn(int x, int y, int kind) {
		this.x = x;
		this.y = y;
		this.kind = kind;
	}

	public int x;

	public int y;

	public int kind;
}
