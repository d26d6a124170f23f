package cn.valvovia.choho.authresource;

import java.util.Map;

/**
 * Instances are created by class name, so implementations need a public no-argument constructor.
 */
public interface ResourceService {
	/**
	 * 执行服务的方法
	 * @param clientinfo 来自认证系统的程序终端信息
	 * @param userinfo 来自认证系统的用户信息
	 * @param action 需要执行的动作
	 * @param params 来自认证系统的调用参数
	 * @return 返回执行结果
	 * @throws ResourceException 
	 */
	public Object execute(Map<String, Object> clientinfo, Map<String, Object> userinfo, String action, Map<String, Object> params) throws ResourceException;
	/**
	 * 首次加载应用资料成功后执行的方法
	 */
	public void loadedLicense();
	
	/**
	 * 定时刷新应用资料成功后执行的方法
	 */
	public void refreshedLicense();
}
