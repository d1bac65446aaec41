package cn.telvador.yuepai;

/**
 * 全局常量
 */
public class Constants {
	/** 更新侧边菜单的广播 */
	public static final String XGT_ACTION_UPDATE_MENU = "cn.telvador.yuepai.UPDATE_MENU";
}
