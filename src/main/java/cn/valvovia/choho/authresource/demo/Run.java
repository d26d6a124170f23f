/*
 * Starts the authorization resource when the servlet is initialized, passing Resource.init the web
 * application's real path and the real path of the "config-file" init parameter.
 */
package cn.valvovia.choho.authresource.demo;

import cn.valvovia.choho.authresource.Resource;
import cn.valvovia.choho.authresource.log;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class Run extends HttpServlet {
	private static final long serialVersionUID = 1197544070375011687L;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String workpath = config.getServletContext().getRealPath("");
		// The init parameter is a path inside the web application, resolved against the servlet
		// context.
		String configfile = getServletContext().getRealPath(getServletConfig().getInitParameter("config-file"));
		try {
			Resource.init(workpath, configfile);
		} catch (ClassNotFoundException e) {
			log.error("startup authorization resouce application failed.", e);
			// Rethrown so the container marks this servlet as failed to start.
			throw new ServletException(e);
		}
	}
	
}
