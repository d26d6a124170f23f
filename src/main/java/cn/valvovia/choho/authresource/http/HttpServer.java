package cn.valvovia.choho.authresource.http;

import cn.valvovia.choho.authresource.Resource;
import cn.valvovia.choho.authresource.ResourceException;
import cn.valvovia.choho.authresource.log;
import cn.valvovia.choho.authresource.util.CommonFun;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(loadOnStartup = 2, urlPatterns = "/http/*")
public class HttpServer extends HttpServlet {
	
	private static final long serialVersionUID = -9104172208053582766L;
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setHeader("Cache-Control", "max-age=0");
		resp.setContentType("text/html; charset=UTF-8");
		String contextpath = CommonFun.getContextPath(req);
		// Skips the context path, the servlet path and the following slash, so
		// "/app/http/order/list" with context "/app" yields "order/list", later turned into
		// "order.list".
		String uri = req.getRequestURI().substring((contextpath
				+ req.getServletPath()).length() + 1);
		Map<String, Object> reqparams = CommonFun.requestMap(req);
		Map<String, Map<String, Object>> tmp = null;
		
		try	{
			// The returned map must hold "clientinfo" and "userinfo" entries, which are passed on
			// to execute.
			tmp = Resource.checkRequest(reqparams);
			resp.getWriter().write(CommonFun.object2Json(
					Resource.execute(
						tmp.get("clientinfo"), 
						tmp.get("userinfo"), 
						uri.replaceAll("/", "."), 
						reqparams
					)
				)
			);
			resp.getWriter().flush();
		} catch (ResourceException e) {
			// The error goes out as a normal response body with the default status.
			resp.getWriter().write(e.toJSON());
			resp.getWriter().flush();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
