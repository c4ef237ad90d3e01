// Part of the federation server stand-in (see FederationServer); not the real product. For an authentication API
// request it checks, before the plug-in runs, that the submitted action is one the transaction's last state offered
// and that its model binds to the action's model class; else it answers the API error.
package standin.pf;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.teltatec.sdk.api.authn.model.AuthnError;
import com.teltatec.sdk.api.authn.spec.AuthnActionSpec;
import com.teltatec.sdk.api.authn.util.AuthnApiSupport;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

final class AuthnApiHost {

    private static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private AuthnApiHost() { }

    /** True when the request was refused and the API error written. */
    static boolean refused(HttpServletRequest req, HttpServletResponse resp, String resumePath) throws IOException {
        AuthnApiSupport api = AuthnApiSupport.getDefault();
        req.setAttribute(AuthnApiSupport.RESUME_PATH, resumePath);
        if (!api.isApiRequest(req)) {
            return false;
        }
        ObjectNode body;
        try {
            body = api.body(req);
        } catch (IOException | ClassCastException e) {
            return refuse(req, resp, new AuthnError("INVALID_REQUEST", "The body is not a JSON object."));
        }
        String actionId = body.path("action").asText(null);
        if (actionId == null) {
            return false;
        }
        @SuppressWarnings("unchecked")
        Map<String, AuthnActionSpec<?>> allowed = req.getSession(false) == null ? null
                : (Map<String, AuthnActionSpec<?>>) req.getSession().getAttribute(AuthnApiSupport.ALLOWED_ACTIONS + resumePath);
        AuthnActionSpec<?> action = allowed == null ? null : allowed.get(actionId);
        if (action == null) {
            return refuse(req, resp, new AuthnError("INVALID_ACTION_ID", "The action " + actionId
                    + " is not allowed here" + (allowed == null ? "." : "; allowed: " + allowed.keySet())));
        }
        ObjectNode model = body.deepCopy();
        model.remove("action");
        try {
            JSON.treeToValue(model, action.getModelClass());
        } catch (JsonProcessingException e) {
            AuthnError error = action.getError().makeInstance();
            String target = e instanceof UnrecognizedPropertyException
                    ? ((UnrecognizedPropertyException) e).getPropertyName() : e.getOriginalMessage();
            if (action.getErrorDetail() != null) {
                error.setDetails(List.of(action.getErrorDetail().makeInstance(target)));
            }
            return refuse(req, resp, error);
        }
        return false;
    }

    private static boolean refuse(HttpServletRequest req, HttpServletResponse resp, AuthnError error) throws IOException {
        AuthnApiSupport.getDefault().writeErrorResponse(req, resp, error);
        return true;
    }
}
