/*
 * Splits the incoming byte stream into frames, each a varint length prefix followed by that many
 * payload bytes. Each frame becomes a `PrimaryProtocol` Status or Request object. Between calls,
 * the length already read is kept in the session attribute "payloadSize", so a frame whose payload
 * arrives in several pieces is not prefixed twice. Returning true asks `CumulativeProtocolDecoder`
 * to try again on the bytes left, and false waits for more input.
 */
package com.company.product.emulation.plugin.universal.transporter;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

class CustomProtobufDecoder extends CumulativeProtocolDecoder {
    private static final String PAYLOAD_ATTRIBUTE = "payloadSize";
    private static final String CLIENT_TYPE_KEY = "client_type";
    private static final int FAKE_DATA_LENGTH = 5;

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        Integer payloadSize = (Integer) session.getAttribute(PAYLOAD_ATTRIBUTE);
        String clientType = (String) session.getAttribute(CLIENT_TYPE_KEY);
        if (payloadSize == null) {
            // At least five bytes must be buffered before the prefix is read, even when the prefix
            // itself is one byte.
            if (in.remaining() < FAKE_DATA_LENGTH) {
                return false;
            }
            int candidateSize = 0;
            try {
                // Reads from the buffer's backing array, starting at its current position.
                candidateSize = CodedInputStream.newInstance(in.array(), in.position(), FAKE_DATA_LENGTH).readRawVarint32();
                // Skips exactly the prefix bytes. For a non-negative length, the Int32 size equals
                // the varint length, so a payload of 300 bytes skips a two-byte prefix.
                in.position(in.position() + CodedOutputStream.computeInt32SizeNoTag(candidateSize));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            session.setAttribute(PAYLOAD_ATTRIBUTE, candidateSize);
            payloadSize = candidateSize;
        }
        // The stored length stays in place while the payload is incomplete, so the next call
        // resumes here.
        if (in.remaining() < payloadSize) {
            return false;
        }
        try {
            CodedInputStream stream = CodedInputStream.newInstance(in.array(), in.position(), payloadSize);
            PrimaryProtocol.Status.Builder builder = PrimaryProtocol.Status.newBuilder();
            builder.mergeFrom(stream);
            // Copies the whole backing array, not just this frame's payload.
            builder.setResponseDetailsBytes(ByteString.copyFrom(in.array()));
            out.write(builder.build());
            // The position moves past the payload only after a successful parse, so the catch
            // below still reads the same bytes.
            in.position(in.position() + payloadSize);
            // Clearing the length lets the next frame's prefix be read on the following call.
            session.removeAttribute(PAYLOAD_ATTRIBUTE);
        } catch (Throwable t) {
            // not a Status message: decode the payload as a Request
            CodedInputStream stream = CodedInputStream.newInstance(in.array(), in.position(), payloadSize);
            PrimaryProtocol.Request.Builder builder = PrimaryProtocol.Request.newBuilder();
            builder.mergeFrom(stream);
            out.write(builder.build());
            in.position(in.position() + payloadSize);
            session.removeAttribute(PAYLOAD_ATTRIBUTE);
        }

        return true;
    }
}
