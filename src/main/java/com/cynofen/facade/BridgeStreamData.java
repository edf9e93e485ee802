/*
 * Serializes one chunk of a numbered stream for the bridge: stream id, index, a type code, then
 * either a length-prefixed payload for data or a string for an error. write picks the type with
 * error ranked above eof, and eof above data. read mirrors that layout, setting only the field
 * that matches the type it finds. toString gives a short log line.
 */
package com.cynofen.facade;

import com.cynofen.ptp.utils.Buffer;
import com.cynofen.ptp.utils.PtpIpBufferReader;
import com.cynofen.ptp.utils.PtpIpBufferWriter;
import com.cynofen.webviewbridge.BridgeMessage;

public class BridgeStreamData implements BridgeMessage {

    /**
     * These codes are the third field on the wire, so read and write must use the same values.
     */
    private static final int MESSAGE_TYPE_DATA = 1;
    private static final int MESSAGE_TYPE_EOF = 2;
    private static final int MESSAGE_TYPE_ERROR = 3;

    private int streamId;
    private int index;
    private Buffer data;
    private boolean eof;
    private String error;

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public Buffer getData() {
        return data;
    }

    public void setData(Buffer data) {
        this.data = data;
    }

    public boolean isEof() {
        return eof;
    }

    public void setEof(boolean eof) {
        this.eof = eof;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public void write(PtpIpBufferWriter writer) {
        writer.writeInt32(streamId);
        writer.writeInt32(index);
        // A chunk that carries both an error and eof is sent as an error, and data is written only
        // when neither is set.
        if (error != null) {
            writer.writeInt32(MESSAGE_TYPE_ERROR);
            writer.writeString(error);
        } else if (eof) {
            writer.writeInt32(MESSAGE_TYPE_EOF);
        } else {
            writer.writeInt32(MESSAGE_TYPE_DATA);
            // The length prefix tells read how many bytes to take; for a 5-byte buffer the fields
            // are id, index, 1, 5, then the 5 bytes.
            writer.writeInt32(data.getDataLength());
            writer.writeBytes(data);
        }
    }

    public void read(PtpIpBufferReader reader) {
        streamId = reader.readInt32();
        index = reader.readInt32();
        int messageType = reader.readInt32();
        if (messageType == MESSAGE_TYPE_ERROR) {
            error = reader.readString();
        }
        else if (messageType == MESSAGE_TYPE_EOF) {
            eof = true;
        }
        else if (messageType == MESSAGE_TYPE_DATA) {
            int len = reader.readInt32();
            data = reader.readBytes(len);
        }
    }

    @Override
    public String toString() {
        String s = "BridgeStreamData[" + index + "]: ";
        if (eof) {
            return s + "EOF";
        } else if (error != null) {
            return s + "ERROR:" + error;
        }
        StringBuilder sb = new StringBuilder();
        // Shows at most the first 16 bytes, each as two hex digits.
        for (int i = 0; i < 16 && i < data.length(); i++) {
            sb.append(String.format(" %02X ", data.getByte(i)));
        }
        return s + data.length() + " bytes [" + sb.toString() + "]";
    }

}
