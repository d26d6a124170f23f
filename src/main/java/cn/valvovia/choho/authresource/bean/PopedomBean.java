package cn.valvovia.choho.authresource.bean;

import cn.valvovia.choho.authresource.util.CommonFun;

import java.io.Serializable;
import java.util.Map;

public class PopedomBean implements Serializable {
	private static final long serialVersionUID = -9035534465710035076L;
	
	private String id;
	private String name;
	private String parent_id;
	private String action;
	private String params;
	private String icons;
	private String tips;
	private String color;
	private boolean menu;
	private int order_no;
	private String description;
	private boolean win_full;
	private String win_width;
	private String win_height;
	private boolean win_maxable;
	private boolean win_new;
	private boolean tel_menu;
	private String plugin;
	
	public PopedomBean(Map<String, Object> record) {
		this.id = (String) record.get("id");
		this.name = (String) record.get("name");
		this.parent_id = (String) record.get("parent_id");
		this.action = (String) record.get("action");
		this.params = (String) record.get("params");
		this.icons = (String) record.get("icons");
		this.tips = (String) record.get("tips");
		this.color = (String) record.get("color");
		this.menu = "1".equals(record.get("is_menu"));
		this.order_no = Integer.parseInt(CommonFun.isNe(record.get("order_no")) ? "0" : (String) record.get("order_no"));
		this.description = (String)record.get("description");
		this.win_full = "1".equals(record.get("win_full"));
		this.win_width = (String)record.get("win_width");
		this.win_height = (String)record.get("win_height");
		this.win_maxable = "1".equals(record.get("win_maxable"));
		this.win_new = "1".equals(record.get("win_new"));
		this.tel_menu = "1".equals(record.get("tel_menu"));
		this.plugin = (String)record.get("plugin");
	}

	/**
	 * Id
	 * 
	 * @return the value for id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Id
	 * 
	 * @param id
	 *            the attribute id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 权限名称
	 * 
	 * @return the value for name
	 */
	public String getName() {
		return name;
	}

	/**
	 * 权限名称
	 * 
	 * @param name
	 *            the attribute name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 上级Id,Id为父类
	 * 
	 * @return the value for parent_id
	 */
	public String getParent_id() {
		return parent_id;
	}

	/**
	 * 上级Id,Id为父类
	 * 
	 * @param parent_id
	 *            the attribute parent_id
	 */
	public void setParent_id(String parent_id) {
		this.parent_id = parent_id;
	}

	/**
	 * 权限路径
	 * 
	 * @return the value for action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * 权限路径
	 * 
	 * @param action
	 *            the attribute action
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * 权限参数
	 * 
	 * @return the value for params
	 */
	public String getParams() {
		return params;
	}

	/**
	 * 权限参数
	 * 
	 * @param params
	 *            the attribute params
	 */
	public void setParams(String params) {
		this.params = params;
	}

	/**
	 * 菜单图标
	 * 
	 * @return the value for icons
	 */
	public String getIcons() {
		return icons;
	}

	/**
	 * 菜单图标
	 * 
	 * @param icons
	 *            the attribute icons
	 */
	public void setIcons(String icons) {
		this.icons = icons;
	}

	/**
	 * 菜单提示
	 * 
	 * @return the value for tips
	 */
	public String getTips() {
		return tips;
	}

	/**
	 * 菜单提示
	 * 
	 * @param tips
	 *            the attribute tips
	 */
	public void setTips(String tips) {
		this.tips = tips;
	}

	/**
	 * 菜单颜色
	 * 
	 * @return the value for color
	 */
	public String getColor() {
		return color;
	}

	/**
	 * 菜单颜色
	 * 
	 * @param color
	 *            the attribute color
	 */
	public void setColor(String color) {
		this.color = color;
	}

	/**
	 * 是否轻应用菜单
	 * 
	 * @return the value for is_menu
	 */
	public boolean isMenu() {
		return menu;
	}

	/**
	 * 是否轻应用菜单
	 * 
	 * @param is_menu
	 *            the attribute is_menu
	 */
	public void setMenu(boolean is_menu) {
		this.menu = is_menu;
	}

	/**
	 * 排序号
	 * 
	 * @return the value for order_no
	 */
	public int getOrder_no() {
		return order_no;
	}

	/**
	 * 排序号
	 * 
	 * @param order_no
	 *            the attribute order_no
	 */
	public void setOrder_no(int order_no) {
		this.order_no = order_no;
	}

	/**
	 * 描述
	 * 
	 * @return the value for description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 描述
	 * 
	 * @param description
	 *            the attribute description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 全屏窗口打开
	 * 
	 * @return the value for win_full
	 */
	public boolean isWin_full() {
		return win_full;
	}

	/**
	 * 全屏窗口打开
	 * 
	 * @param win_full
	 *            the attribute win_full
	 */
	public void setWin_full(boolean win_full) {
		this.win_full = win_full;
	}

	/**
	 * 窗口宽
	 * 
	 * @return the value for win_width
	 */
	public String getWin_width() {
		return win_width;
	}

	/**
	 * 窗口宽
	 * 
	 * @param win_width
	 *            the attribute win_width
	 */
	public void setWin_width(String win_width) {
		this.win_width = win_width;
	}

	/**
	 * 窗口高
	 * 
	 * @return the value for win_height
	 */
	public String getWin_height() {
		return win_height;
	}

	/**
	 * 窗口高
	 * 
	 * @param win_height
	 *            the attribute win_height
	 */
	public void setWin_height(String win_height) {
		this.win_height = win_height;
	}

	/**
	 * 窗口是否可最大化
	 * 
	 * @return the value for win_maxable
	 */
	public boolean isWin_maxable() {
		return win_maxable;
	}

	/**
	 * 窗口是否可最大化
	 * 
	 * @param win_maxable
	 *            the attribute win_maxable
	 */
	public void setWin_maxable(boolean win_maxable) {
		this.win_maxable = win_maxable;
	}

	/**
	 * 是否打开新窗口
	 * 
	 * @return the value for win_new
	 */
	public boolean isWin_new() {
		return win_new;
	}

	/**
	 * 是否打开新窗口
	 * 
	 * @param win_new
	 *            the attribute win_new
	 */
	public void setWin_new(boolean win_new) {
		this.win_new = win_new;
	}

	/**
	 * 是否放入移动端
	 * 
	 * @return the value for tel_menu
	 */
	public boolean isTel_menu() {
		return tel_menu;
	}

	/**
	 * 是否放入移动端
	 * 
	 * @param tel_menu
	 *            the attribute tel_menu
	 */
	public void setTel_menu(boolean tel_menu) {
		this.tel_menu = tel_menu;
	}

	/**
	 * 所属插件
	 * 
	 * @return the value for plugin
	 */
	public String getPlugin() {
		return plugin;
	}

	/**
	 * 所属插件
	 * 
	 * @param plugin
	 *            the attribute plugin
	 */
	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	
}
