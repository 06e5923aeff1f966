/*
 * Converts objects to and from bytes with standard Java serialization, rethrowing IO and class
 * lookup failures through PRException.of.
 */
package shz;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * java序列化
 */
public final class Serializer {
    private Serializer() {
        throw new IllegalStateException();
    }

    public static byte[] serialize(Object data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // try-with-resources closes the ObjectOutputStream before toByteArray runs, so every
        // buffered byte has reached bos. A non-serializable object fails with
        // NotSerializableException, which is an IOException.
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(data);
        } catch (IOException e) {
            throw PRException.of(e);
        }
        return bos.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] bytes) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            // The cast is unchecked, so a wrong T shows up as a ClassCastException where the
            // caller assigns the result.
            return (T) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw PRException.of(e);
        }
    }
}
