package veldenia.ambi.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class ByteWriter extends DataOutputStream {
    public ByteWriter(int size) {
        super(new ByteArrayOutputStream(size));
    }
}
