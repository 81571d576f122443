/*
 * Collects named parts in insertion order for a multipart body. Each subclass returns its payload
 * from getValue as an Object: a String, a File or a byte array. A consumer must therefore check
 * the runtime type to encode a part. BytesPart also carries a file name for its raw bytes.
 */
package com.ss.android.common.http.multipart;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The parts of a multipart upload, in order. */
public class MultiPart {

    public abstract static class Part {
        private final String name;

        protected Part(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public abstract Object getValue();
    }

    public static class StringPart extends Part {
        private final String value;

        public StringPart(String name, String value) {
            super(name);
            this.value = value;
        }

        @Override
        public Object getValue() {
            return value;
        }
    }

    public static class FilePart extends Part {
        private final File file;

        public FilePart(String name, File file) {
            super(name);
            this.file = file;
        }

        @Override
        public Object getValue() {
            return file;
        }
    }

    public static class BytesPart extends Part {
        private final byte[] bytes;
        private final String fileName;

        public BytesPart(String name, byte[] bytes, String fileName) {
            super(name);
            this.bytes = bytes;
            this.fileName = fileName;
        }

        @Override
        public Object getValue() {
            return bytes;
        }

        public String getFileName() {
            return fileName;
        }
    }

    private final List<Part> parts = new ArrayList<>();

    /**
     * Null parts are accepted and kept in the list.
     */
    public void addPart(Part part) {
        parts.add(part);
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and can change it.
     */
    public List<Part> getParts() {
        return parts;
    }
}
