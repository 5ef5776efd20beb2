/*
 * Adapts HttpClient's NTLMScheme to the NTLMEngine interface. Each message is made by feeding the
 * scheme a WWW-Authenticate header and taking the value of the header it builds for a dummy GET
 * request. The same scheme instance carries its state from the type 1 message into the type 3
 * message, so one instance serves one exchange.
 */
package com.company.product.services.authentication.core.utils.gssSpnego;

import org.apache.http.Header;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMEngine;
import org.apache.http.impl.auth.NTLMEngineException;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;

/**
 * The NTLM messages of one exchange, made by the NTLM engine of the HTTP client library (reached
 * through its NTLM scheme, which keeps the engine to itself). The type 1 message must come first.
 */
public class NTLMEngineImpl implements NTLMEngine {

    private static final String NTLM = "NTLM";

    private final NTLMScheme scheme = new NTLMScheme();
    private final NTCredentials credentials;
    private final boolean useNtlmV2;

    /**
     * @param credentials the account of the exchange
     * @param useNtlmV2   whether the answer is the NTLMv2 form; the engine gives it whenever the
     *                    server's challenge carries target information, as every NTLMv2 server's
     *                    does
     */
    public NTLMEngineImpl(NTCredentials credentials, boolean useNtlmV2) {
        this.credentials = credentials;
        this.useNtlmV2 = useNtlmV2;
    }

    public boolean isUseNtlmV2() {
        return useNtlmV2;
    }

    @Override
    public String generateType1Msg(String domain, String workstation) throws NTLMEngineException {
        // The domain and workstation arguments are not used; the message comes from the
        // constructor's credentials after a bare "NTLM" challenge.
        return answer(NTLM, credentials);
    }

    @Override
    public String generateType3Msg(String username, String password, String domain, String workstation, String challenge)
            throws NTLMEngineException {
        // The server challenge is passed as "NTLM " plus the challenge, and the answer uses the
        // arguments' credentials rather than the constructor's.
        return answer(NTLM + " " + challenge, new NTCredentials(username, password, workstation, domain));
    }

    private String answer(String challengeHeader, NTCredentials answerCredentials) throws NTLMEngineException {
        try {
            scheme.processChallenge(new BasicHeader(AUTH.WWW_AUTH, challengeHeader));
            Header header = scheme.authenticate(answerCredentials, new BasicHttpRequest("GET", "/"));
            String value = header.getValue();
            // Strips the "NTLM " scheme prefix, so only the encoded message is returned.
            return value.startsWith(NTLM + " ") ? value.substring(NTLM.length() + 1) : value;
        } catch (MalformedChallengeException | AuthenticationException e) {
            // Library errors are rethrown as NTLMEngineException with the original as cause.
            throw new NTLMEngineException(e.getMessage(), e);
        }
    }
}
