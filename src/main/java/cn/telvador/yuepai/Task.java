package cn.telvador.yuepai;

/**
 * 后台服务任务，由XgtService按taskID执行：
 * 0 获取系统设置，1 获取用户信息，2 注册设备，3 退出登录。
 */
public class Task {
	/**
	 * Chosen at construction and has no setter; see the class comment for the values XgtService
	 * acts on.
	 */
	private int taskID;

	public Task(int taskID) {
		this.taskID = taskID;
	}

	public int getTaskID() {
		return taskID;
	}
}
