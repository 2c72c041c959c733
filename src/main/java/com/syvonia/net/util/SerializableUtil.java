/*
 * Converts between Java objects and their standard serialized byte form, writing with
 * ObjectOutputStream and reading with an ObjectInputStream subclass that filters classes by name.
 * Both directions report failure by printing the stack trace and returning null, so callers must
 * check for null instead of catching exceptions.
 */
package com.syvonia.net.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

/**
 * Java 对象序列化与字节数组的互转
 */
public class SerializableUtil {
	/**
	 * 将可序列化对象转为字节数组
	 * @param serializable
	 * @return 字节数组，出错时为null
	 */
	public static byte[] getBytesFromSerializable(Serializable serializable){
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bao);
			oos.writeObject(serializable);
			// Closing flushes the object stream's buffered bytes into bao, so it must happen
			// before toByteArray.
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bao.toByteArray();
	}
	
	/**
	 * 将字节数组还原为对象
	 * Only classes of java.lang, java.util and java.math, and arrays, are rebuilt, because the bytes
	 * come from the network.
	 * @param bytes
	 * @return 对象，出错或含有其他类时为null
	 */
	public static Object getSerializableFromBytes(byte[] bytes){
		Object obj = null;
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)){
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Array classes have names that begin with "[", such as "[B" for byte[], which
					// this prefix admits; a rejected class raises InvalidClassException, an
					// IOException, which the catch below turns into a null result.
					if(!name.startsWith("java.lang.") && !name.startsWith("java.util.") && !name.startsWith("java.math.") && !name.startsWith("[")){
						throw new InvalidClassException(name, "class not allowed");
					}
					return super.resolveClass(desc);
				}
			};
			obj = ois.readObject();
			ois.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
