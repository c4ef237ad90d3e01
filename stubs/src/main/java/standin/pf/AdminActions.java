// Part of the federation server stand-in (see FederationServer); not the real product. What an admin action's button
// does in the admin console: POST /admin/actions/<instance id>/<action name> calls the action with that instance's
// configuration and answers its text (as a download of the content type and file name the action gives, if any).
package standin.pf;

import com.teltatec.sdk.GuiConfigDescriptor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.ActionDescriptor;

final class AdminActions extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Map<String, GuiConfigDescriptor> SCREENS = new ConcurrentHashMap<>();
    private static final Map<String, Configuration> CONFIGURATIONS = new ConcurrentHashMap<>();

    /** Called for each loaded plug-in instance. */
    static void register(String id, GuiConfigDescriptor gui, Configuration configuration) {
        SCREENS.put(id, gui);
        CONFIGURATIONS.put(id, configuration);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String[] path = String.valueOf(req.getPathInfo()).split("/", 3);
        GuiConfigDescriptor gui = path.length == 3 ? SCREENS.get(path[1]) : null;
        ActionDescriptor action = gui == null ? null
                : gui.getActions().stream().filter(a -> a.getName().equals(path[2])).findFirst().orElse(null);
        if (action == null) {
            resp.sendError(404, "No such instance or action: " + req.getPathInfo());
            return;
        }
        String text = action.getAction().actionInvoked(CONFIGURATIONS.get(path[1]));
        if (action.getDownloadContentType() != null) {
            resp.setContentType(action.getDownloadContentType());
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + action.getDownloadFileName() + "\"");
        } else {
            resp.setContentType("text/plain;charset=UTF-8");
        }
        resp.getWriter().println(text);
    }
}
