/*
 * Writes each protobuf message as an unsigned varint of its serialized size followed by the
 * message bytes, the framing `CustomProtobufDecoder` reads back. The buffer is sized exactly: a
 * 10-byte message takes a one-byte prefix and an 11-byte buffer. `flip` sets the limit to the
 * bytes written and the position back to zero before the buffer is handed to MINA.
 */
package com.company.product.emulation.plugin.universal.transporter;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

class CustomProtobufEncoder extends ProtocolEncoderAdapter {
    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {

        MessageLite msg = (MessageLite) message;
        int messageSize = msg.getSerializedSize();
        IoBuffer buffer = IoBuffer.allocate(messageSize + CodedOutputStream.computeUInt32SizeNoTag(messageSize) );
        CodedOutputStream cos = CodedOutputStream.newInstance(buffer.asOutputStream());
        cos.writeUInt32NoTag(messageSize);
        msg.writeTo(cos);
        cos.flush();
        buffer.flip();
        out.write(buffer);
    }
}
