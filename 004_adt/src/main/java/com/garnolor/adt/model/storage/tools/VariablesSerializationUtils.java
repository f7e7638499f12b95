/*
 * Encodes arrays of workflow or task variable models into a compact byte blob and decodes them
 * back into lists. The generic toBlob/fromBlob pair handles the element count and stream setup,
 * and a per-type serializer writes or reads each element's string fields. Both sides must read
 * fields in exactly the order they were written.
 */
package com.garnolor.adt.model.storage.tools;

import com.garnolor.adt.model.persistence.WorkflowPersistModel;
import com.garnolor.adt.model.persistence.WorkflowPersistModel.TaskVariableModel;
import com.garnolor.adt.model.persistence.WorkflowPersistModel.VariableModel;
import com.garnolor.adt.tools.IOUtils;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VariablesSerializationUtils {
    public static byte[] variablesToBlob(WorkflowPersistModel.VariableModel[] vars) {
        return toBlob(vars, VariableSerializer.INSTANCE);
    }

    public static List<VariableModel> blobToVariables(byte[] data) {
        return fromBlob(data, VariableSerializer.INSTANCE);
    }

    public static byte[] taskVariablesToBlob(WorkflowPersistModel.TaskVariableModel[] taskVariables) {
        return toBlob(taskVariables, TaskVariableSerializer.INSTANCE);
    }

    public static List<TaskVariableModel> blobToTaskVariables(byte[] data) {
        return fromBlob(data, TaskVariableSerializer.INSTANCE);
    }

    /**
     * A null array gives a null blob. An empty array gives just the four-byte count, which decodes
     * back to an empty list.
     */
    public static <T> byte[] toBlob(T[] varToUse, IObjectSerializer<T> serializer) {
        if (varToUse == null) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        int elements = varToUse.length;
        try {
            // The count is written as a four-byte big-endian int before any element, and fromBlob
            // reads it first to know how many elements follow.
            dos.writeInt(elements);
            for (T value : varToUse) {
                // An IOException here, such as a string whose encoding exceeds writeUTF's
                // 65535-byte limit, is rethrown as WrappingRuntimeException.
                serializer.serialize(value, dos);
            }
        } catch (IOException ex) {
            throw new WrappingRuntimeException(ex);
        }

        // The byte-array streams need no closing, so the buffer is read directly once all elements
        // are written.
        return bos.toByteArray();
    }

    /**
     * Always returns a new mutable list. Data that ends before count elements have been read
     * raises an IOException, which is rethrown as WrappingRuntimeException.
     */
    public static <T> List<T> fromBlob(byte[] data, IObjectSerializer<T> serializer) {
        List<T> lVars = new ArrayList<T>();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        try {
            try {
                int count = dis.readInt();
                for (int i = 0; i < count; i++) {
                    lVars.add(serializer.deserialize(dis));
                }
            } catch (IOException ex) {
                throw new WrappingRuntimeException(ex);
            }
        } finally {
            // Runs whether decoding succeeds or throws.
            IOUtils.safeStreamClose(dis);
        }

        return lVars;
    }

    /**
     * Implementations must read in deserialize exactly the fields, in the same order, that
     * serialize writes.
     */
    private interface IObjectSerializer<T> {
        T deserialize(DataInputStream dis) throws IOException;

        void serialize(T model, DataOutputStream dos) throws IOException;
    }

    /**
     * Stateless, so the single shared INSTANCE serves every call.
     */
    public static class VariableSerializer implements IObjectSerializer<VariableModel> {
        public static final VariableSerializer INSTANCE = new VariableSerializer();

        @Override
        public VariableModel deserialize(DataInputStream dis) throws IOException {
            // Reads name then serialized value, building the model from the raw value string
            // rather than a VarValue.
            return new VariableModel(dis.readUTF(), dis.readUTF());
        }

        @Override
        public void serialize(VariableModel model, DataOutputStream dos) throws IOException {
            dos.writeUTF(model.getName());
            // Each writeUTF emits a two-byte length followed by the modified UTF-8 bytes, so a
            // one-character name takes three bytes.
            dos.writeUTF(model.getSerializedValue());
        }
    }

    public static class TaskVariableSerializer implements IObjectSerializer<TaskVariableModel> {
        public static final TaskVariableSerializer INSTANCE = new TaskVariableSerializer();

        @Override
        public TaskVariableModel deserialize(DataInputStream dis) throws IOException {
            // Field order is task name, variable name, serialized value, mirroring serialize
            // below.
            return new TaskVariableModel(dis.readUTF(), dis.readUTF(), dis.readUTF());
        }

        @Override
        public void serialize(TaskVariableModel model, DataOutputStream dos) throws IOException {
            dos.writeUTF(model.getTaskName());
            dos.writeUTF(model.getName());
            dos.writeUTF(model.getSerializedValue());
        }
    }
}
