/*
 * Hands one encoder and one decoder instance to every session of a connector. Sharing works
 * because the encoder keeps no state and the decoder keeps its per-frame length in a session
 * attribute rather than in a field.
 */
package com.company.product.emulation.plugin.universal.transporter;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

class CustomProtocolCodecFactory implements ProtocolCodecFactory {

    private ProtocolEncoder encoder;
    private ProtocolDecoder decoder;

    public CustomProtocolCodecFactory() {
        encoder = new CustomProtobufEncoder();
        decoder = new CustomProtobufDecoder();
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return encoder;
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return decoder;
    }
}
