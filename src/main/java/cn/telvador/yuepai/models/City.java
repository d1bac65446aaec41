/*
 * Plain holder for a city's name and the first letter it is grouped under. Both fields start null
 * until the setters are called.
 */
package cn.telvador.yuepai.models;

/**
 * 城市（城市列表按首字母分组）
 */
public class City {
	private String firstLetter;
	private String name;

	public City() {
	}

	public String getFirstLetter() {
		return firstLetter;
	}

	public void setFirstLetter(String firstLetter) {
		this.firstLetter = firstLetter;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
