/*
 * Serves resource requests by mapping a dotted action name onto a method of an action class and
 * calling it through reflection. Before dispatching any action outside prescription_audit, it
 * calls that module's pharmacist list through Resource.call and only logs a failure. The two
 * license callbacks log License.toJSON after a license is loaded or refreshed.
 */
package cn.valvovia.choho.authresource.demo;

import cn.valvovia.choho.authresource.Resource;
import cn.valvovia.choho.authresource.ResourceException;
import cn.valvovia.choho.authresource.ResourceService;
import cn.valvovia.choho.authresource.bean.License;
import cn.valvovia.choho.authresource.log;
import cn.valvovia.choho.authresource.util.CommonFun;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DemoService implements ResourceService {
	
	private static final String PACKAGE = "cn.valvovia.choho.demo";

	@Override
	public Map<String, Object> execute(Map<String, Object> clientinfo,
			Map<String, Object> userinfo, String action,
			Map<String, Object> params)	throws ResourceException {
		
		if (!action.startsWith("prescription_audit")) {
			Map<String, Object> p = new HashMap<String, Object>();
			try {
				Resource.call("choho123", "prescription_audit.pharmacist.list", p);
			} catch (ResourceException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		// Example: "order.list" becomes "cn.valvovia.choho.demo.action.order.list", so method is
		// "list", the class segment "order" goes through CommonFun.capitalize, and the class is
		// looked up as that name plus "Action" in "cn.valvovia.choho.demo.action".
		action = PACKAGE + ".action." + action;
		String method = action.substring(action.lastIndexOf('.') + 1);
		
		action = action.substring(0, action.lastIndexOf('.'));
		String className = action.substring(action.lastIndexOf('.') + 1);
		className = CommonFun.capitalize(className);
		String packages = "";
		if (action.lastIndexOf('.') > 0) {
			packages = action.substring(0, action.lastIndexOf('.'));
		}
		String clazz = packages + "." + className + "Action";
		
		log.info("call action: " + clazz + "." + method);
		
		Class<?> c = null;
		Method m = null;
		try	{
			c = Class.forName(clazz);
			// The target method must take exactly three Map parameters, in order clientinfo,
			// userinfo, params.
			m = c.getDeclaredMethod(method, Map.class, Map.class, Map.class);
			// A new action instance is created for every call, through its no-argument
			// constructor.
			return (Map<String, Object>) m.invoke(c.newInstance(), clientinfo, userinfo, params);
		} catch (Exception e) {
			// Any lookup, creation or invocation failure, including one thrown by the action
			// itself, is wrapped as RESOURCE_SERVICE_ERROR.
			throw new ResourceException(ResourceException.ERROR.RESOURCE_SERVICE_ERROR, e);
		}
	}

	@Override
	public void loadedLicense() {
		log.debug("load license success: " + License.toJSON());
	}

	@Override
	public void refreshedLicense() {
		log.debug("refresh license success: " + License.toJSON());
	}

}
