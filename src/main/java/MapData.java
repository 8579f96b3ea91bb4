/**
 * Plain holder of an animation's arrays. Every field starts null until it is assigned.
 */
public final class MapData {

	public byte[] sequenceLengths;

	public byte[][] layers;

	public short[] primitives;

	public short[][] drawBoxes;

	public byte[][] layer1;

	public byte[][] layer2;

	public byte[][] layer3;

	public short[][] sequences;

}
