// Stand-in for the federation server SDK's request handler; not the real SDK. The host serves it under /ext/<path>.
package org.sourceid.websso.servlet.adapter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Handler {

    void handle(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;
}
