/**
 * Plain holder of map arrays. Every field starts null until it is assigned.
 */
public final class MapData {

	public byte[] bytes;

	public byte[][] layers;

	public short[] values;

	public short[][] grid;

	public byte[][] layer1;

	public byte[][] layer2;

	public byte[][] layer3;

	public short[][] grid2;

}
