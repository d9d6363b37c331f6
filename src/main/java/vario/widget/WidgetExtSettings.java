package vario.widget;

/**
 * Extra per-widget settings. getExtSettings lists rows of {name, type, caption}, and each property
 * is read and written as a string by name.
 */
public interface WidgetExtSettings {

	/**
	 * возвращает дополнительные параметры, определенные только для данного виджета.
	 * Этот метод должен возвращать массив с элементами таблицы следующего типа {имя параметра, тип, заголовок}
	 */
	public String[][] getExtSettings();

	/**
	 * Вызывается для установки дополнительного свойства с name в значение value
	 */
	public void setExtProperty(String name, String value);

	/**
	 * возвращает значение дополнительного свойства с name
	 */
	public String getExtProperty(String name);

}
