/*
 * Acts as the client side of a SASL exchange named GSS-SPNEGO by running an NTLM handshake through
 * an NTLMEngine. The state field drives evaluateChallenge. The first call builds a type 1 message
 * from the domain and ignores the challenge. The second turns the server's challenge into a type 3
 * message from the stored credentials, and any later call throws. isComplete turns true after the
 * second call; wrap and unwrap are refused, so only authentication is negotiated.
 */
package com.company.product.services.authentication.core.utils.gssSpnego;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.util.EncodingUtils;

public class GssSpnegoClient implements SaslClient {
  /**
   * Handshake steps, advanced only by evaluateChallenge, in declared order.
   */
  enum State {
    UNINITIATED,
    MSG_TYPE1_GENERATED,
    MSG_TYPE3_GENERATED
  }

  private NTLMEngine ntlmEngine;
  private State state;

  private String username;
  private String password;
  private String domain;

  public GssSpnegoClient(String username, String password, String domain) {
    ntlmEngine = new NTLMEngineImpl(new NTCredentials(username, password, null, domain), true);

    state = State.UNINITIATED;

    this.username = username;
    this.password = password;
    this.domain = domain;
  }

  @Override
  public String getMechanismName() {
    return "GSS-SPNEGO";
  }

  @Override
  public boolean hasInitialResponse() {
    // True because the type 1 message needs no server challenge and can be sent first.
    return true;
  }

  @Override
  public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
    String message;

    try {
      switch (state) {
        case UNINITIATED:
          message = ntlmEngine.generateType1Msg(domain, null);
          state = State.MSG_TYPE1_GENERATED;
          break;
        case MSG_TYPE1_GENERATED:
          // The engine takes the challenge as Base64 text, so the raw bytes are encoded first.
          String challengeStr = EncodingUtils.getAsciiString(Base64.encodeBase64(challenge));
          message = ntlmEngine.generateType3Msg(username, password, domain, null, challengeStr);
          state = State.MSG_TYPE3_GENERATED;
          break;
        default:
          throw new FeatureNotSupportedException("Unsupported state: " + state);
      }
    } catch (NTLMEngineException e) {
      throw new SaslException("Cannot evaluate challenge", e);
    }

    // The engine returns each message as Base64 text; decoding it gives the raw bytes passed back
    // to the SASL layer.
    return Base64.decodeBase64(EncodingUtils.getAsciiBytes(message));
  }

  @Override
  public boolean isComplete() {
    return state == State.MSG_TYPE3_GENERATED;
  }

  @Override
  public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
    throw new FeatureNotSupportedException("unwrap is not supported");
  }

  @Override
  public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
    throw new FeatureNotSupportedException("wrap is not supported");
  }

  @Override
  public Object getNegotiatedProperty(String propName) {
    // Reports auth as the quality of protection, in line with wrap and unwrap being refused; other
    // properties give null.
    if (propName.equals(Sasl.QOP)) return "auth";
    return null;
  }

  @Override
  public void dispose() throws SaslException {}
}
