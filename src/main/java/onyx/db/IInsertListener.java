package onyx.db;

public interface IInsertListener {
	/**
	 * 
	 * @param table_name Name der Tabelle in die der Satz eingeragen wird
	 * @param values Array von Spalten-Werten. Wird ein null wert hier direkt im Array veraendert so wird der DB-Satz ueberschreiben
	 */
	public void beforeInsert(String table_name, Object[] values) throws Exception;
}
