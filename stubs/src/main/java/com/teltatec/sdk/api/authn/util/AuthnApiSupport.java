// Stand-in for the federation server SDK's authentication API helper; not the real SDK.
// An API request is a JSON request (Content-Type application/json) to the authorization endpoint or to a
// transaction's resume path; its body names the action ("action") and holds the action's model (the other members).
// States and errors are answered as JSON.
package com.teltatec.sdk.api.authn.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.teltatec.sdk.api.authn.common.CommonErrorSpec;
import com.teltatec.sdk.api.authn.exception.AuthnErrorException;
import com.teltatec.sdk.api.authn.model.AuthnError;
import com.teltatec.sdk.api.authn.model.AuthnState;
import com.teltatec.sdk.api.authn.spec.AuthnActionSpec;
import com.teltatec.sdk.api.authn.spec.AuthnStateSpec;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class AuthnApiSupport {

    /** Request attribute holding the transaction's resume path (set by the host). */
    public static final String RESUME_PATH = "standin.authn.resumePath";
    /** Session attribute prefix: the actions (id to action) the last state written for a transaction allows. */
    public static final String ALLOWED_ACTIONS = "standin.authn.actions|";
    private static final String BODY = "standin.authn.body";
    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private static final AuthnApiSupport DEFAULT = new AuthnApiSupport();

    private AuthnApiSupport() { }

    public static AuthnApiSupport getDefault() { return DEFAULT; }

    public boolean isApiRequest(HttpServletRequest req) {
        return req.getContentType() != null && req.getContentType().startsWith("application/json");
    }

    /** The request's JSON body (read once), an empty object when there is none. */
    public ObjectNode body(HttpServletRequest req) throws IOException {
        ObjectNode body = (ObjectNode) req.getAttribute(BODY);
        if (body == null) {
            byte[] bytes = req.getInputStream().readAllBytes();
            body = bytes.length == 0 ? JSON.createObjectNode() : (ObjectNode) JSON.readTree(bytes);
            req.setAttribute(BODY, body);
        }
        return body;
    }

    public String getActionId(HttpServletRequest req) {
        try {
            return body(req).path("action").asText(null);
        } catch (IOException | ClassCastException e) {
            return null;
        }
    }

    public <T> T deserializeAsModel(HttpServletRequest req, Class<T> modelClass) throws IOException, AuthnErrorException {
        ObjectNode model = body(req).deepCopy();
        model.remove("action");
        try {
            return JSON.treeToValue(model, modelClass);
        } catch (IOException e) {
            throw new AuthnErrorException(CommonErrorSpec.VALIDATION_ERROR.makeInstance());
        }
    }

    public <M> AuthnState<M> makeAuthnState(HttpServletRequest req, AuthnStateSpec<M> spec, M model) {
        return new AuthnState<>(spec.getStatus(), model, spec.getActions(), (String) req.getAttribute(RESUME_PATH));
    }

    /** Writes {"status", "resumePath", "actions", ...the model's members} and remembers the actions it allows. */
    public void writeAuthnStateResponse(HttpServletRequest req, HttpServletResponse resp, AuthnState<?> state)
            throws IOException {
        Map<String, AuthnActionSpec<?>> allowed = new LinkedHashMap<>();
        ObjectNode answer = JSON.createObjectNode();
        answer.put("status", state.getStatus());
        answer.put("resumePath", state.getResumePath());
        for (AuthnActionSpec<?> action : state.getActions()) {
            allowed.put(action.getId(), action);
            answer.withArray("actions").add(action.getId());
        }
        if (state.getModel() != null) {
            answer.setAll((ObjectNode) JSON.valueToTree(state.getModel()));
        }
        req.getSession(true).setAttribute(ALLOWED_ACTIONS + state.getResumePath(), allowed);
        write(resp, 200, answer);
    }

    public void writeErrorResponse(HttpServletRequest req, HttpServletResponse resp, AuthnError error) throws IOException {
        write(resp, 400, error);
    }

    private static void write(HttpServletResponse resp, int status, Object value) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json");
        resp.getWriter().println(JSON.writeValueAsString(value));
    }
}
