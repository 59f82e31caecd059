/*
 * Stand-in for JSR 184 (Mobile 3D Graphics), which no registry serves: loads a resource. A PNG
 * gives one Image2D; an M3G file gives its root objects, those that no other object references.
 * Of the M3G object types it builds Group, World, Mesh, VertexBuffer, VertexArray and
 * TriangleStripArray; any other object is skipped by its length and a reference to it reads as
 * null. Anything else, or a missing resource, throws IOException.
 */
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

import javax.microedition.lcdui.Image;

public class Loader {
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };
	private static final byte[] M3G = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };

	/** Objects by index: entry 0 stands for the null index, entry 1 is the file's first object. */
	private final Vector objects = new Vector();
	private final Vector referenced = new Vector();
	private DataInputStream in;

	private Loader() {
		objects.addElement(null);
	}

	public static Object3D[] load(String name) throws IOException {
		InputStream stream = Loader.class.getResourceAsStream(name);
		if (stream == null)
			throw new IOException("no resource " + name);
		byte[] data;
		try {
			data = readAll(stream);
		} finally {
			stream.close();
		}
		if (startsWith(data, PNG)) {
			Image image = Image.createImage(data, 0, data.length);
			return new Object3D[] { new Image2D(100, image) };
		}
		if (!startsWith(data, M3G))
			throw new IOException("not a PNG or M3G file: " + name);
		return new Loader().loadM3G(data);
	}

	private static byte[] readAll(InputStream stream) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = stream.read(buffer)) > 0)
			out.write(buffer, 0, count);
		return out.toByteArray();
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
			if (data[i] != prefix[i])
				return false;
		return true;
	}

	private Object3D[] loadM3G(byte[] data) throws IOException {
		int position = M3G.length;
		while (position < data.length) {
			// Section: compression, total length (checksum included), uncompressed length, the
			// objects, then the Adler-32 checksum.
			in = new DataInputStream(new ByteArrayInputStream(data, position, data.length - position));
			int compression = in.readUnsignedByte();
			int totalLength = readInt();
			readInt();
			if (totalLength < 13 || position + totalLength > data.length)
				throw new IOException("bad section length");
			InputStream objectData = new ByteArrayInputStream(data, position + 9, totalLength - 13);
			if (compression == 1)
				objectData = new InflaterInputStream(objectData);
			else if (compression != 0)
				throw new IOException("bad section compression");
			DataInputStream section = new DataInputStream(objectData);
			int type;
			while ((type = section.read()) != -1) {
				in = section;
				byte[] body = new byte[readInt()];
				section.readFully(body);
				in = new DataInputStream(new ByteArrayInputStream(body));
				objects.addElement(readObject(type));
			}
			position += totalLength;
		}
		Vector roots = new Vector();
		for (int i = 1; i < objects.size(); i++) {
			Object object = objects.elementAt(i);
			if (object != null && !referenced.contains(object))
				roots.addElement(object);
		}
		Object3D[] result = new Object3D[roots.size()];
		roots.copyInto(result);
		return result;
	}

	private Object3D readObject(int type) throws IOException {
		switch (type) {
		case 9: {
			Group group = new Group();
			readGroup(group);
			return group;
		}
		case 11:
			return readTriangleStripArray();
		case 14:
			return readMesh();
		case 20:
			return readVertexArray();
		case 21:
			return readVertexBuffer();
		case 22: {
			World world = new World();
			readGroup(world);
			reference();
			world.setBackground((Background) reference());
			return world;
		}
		default:
			// The header and any type not read here.
			return null;
		}
	}

	private int readInt() throws IOException {
		return Integer.reverseBytes(in.readInt());
	}

	private boolean readBoolean() throws IOException {
		return in.readUnsignedByte() != 0;
	}

	private Object reference() throws IOException {
		int index = readInt();
		if (index < 0 || index >= objects.size())
			throw new IOException("bad object index " + index);
		Object object = objects.elementAt(index);
		if (object != null)
			referenced.addElement(object);
		return object;
	}

	private void readObject3D(Object3D object) throws IOException {
		object.userID = readInt();
		for (int tracks = readInt(); tracks > 0; tracks--)
			reference();
		for (int parameters = readInt(); parameters > 0; parameters--) {
			readInt();
			in.skipBytes(readInt());
		}
	}

	private void readNode(Node node) throws IOException {
		readObject3D(node);
		if (readBoolean())
			in.skipBytes(10 * 4);
		if (readBoolean())
			in.skipBytes(16 * 4);
		node.setRenderingEnable(readBoolean());
		in.skipBytes(1 + 1 + 4);
		if (readBoolean()) {
			in.skipBytes(2);
			reference();
			reference();
		}
	}

	private void readGroup(Group group) throws IOException {
		readNode(group);
		for (int children = readInt(); children > 0; children--)
			group.addChild((Node) reference());
	}

	private Mesh readMesh() throws IOException {
		Mesh mesh = new Mesh(null, null, null);
		readNode(mesh);
		mesh.vertices = (VertexBuffer) reference();
		for (int submeshes = readInt(); submeshes > 0; submeshes--) {
			reference();
			reference();
		}
		return mesh;
	}

	private VertexBuffer readVertexBuffer() throws IOException {
		VertexBuffer buffer = new VertexBuffer();
		readObject3D(buffer);
		in.skipBytes(4);
		buffer.setPositions((VertexArray) reference(), 1.0F, null);
		in.skipBytes(4 * 4);
		buffer.setNormals((VertexArray) reference());
		reference();
		for (int texCoords = readInt(); texCoords > 0; texCoords--) {
			reference();
			in.skipBytes(4 * 4);
		}
		return buffer;
	}

	private VertexArray readVertexArray() throws IOException {
		VertexArray array = new VertexArray(0, 0, 0);
		readObject3D(array);
		// Component size, component count, encoding, vertex count and the values are left unread:
		// only a renderer would use them.
		return array;
	}

	private TriangleStripArray readTriangleStripArray() throws IOException {
		TriangleStripArray strips = new TriangleStripArray(null, null);
		readObject3D(strips);
		// The encoding, indices and strip lengths are left unread: only a renderer would use them.
		return strips;
	}
}
