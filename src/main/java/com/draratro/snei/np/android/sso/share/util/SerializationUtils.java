/*
 * Round-trips objects through Java serialization in memory: serialize writes one object graph to a
 * byte array, deserialize reads one back, and clone chains the two to make a deep copy.
 */
package com.draratro.snei.np.android.sso.share.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtils {
	public static byte[] serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ObjectOutputStream objStream = new ObjectOutputStream(outputStream);
		objStream.writeObject(obj);
		return outputStream.toByteArray();
	}

	public static Object deserialize(byte[] source) throws IOException,
			ClassNotFoundException {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(source);
		ObjectInputStream objStream = new ObjectInputStream(inputStream);
		return objStream.readObject();
	}

	public static Object clone(Serializable src) throws IOException,
			ClassNotFoundException {
		// Every object reachable from src must be Serializable, or serialize throws
		// NotSerializableException.
		return deserialize(serialize(src));
	}
}
